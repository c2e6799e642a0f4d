/*
 * Runs one HTTP request off the UI thread and parses the JSON reply into an ApiResponse envelope
 * whose payload class is chosen per task. The constructor fixes the URL, with any stored access
 * token appended, along with the method, payload class and byte attachments. execute() supplies an
 * optional name/value list, which doInBackground sends as multipart fields for POST or as a query
 * string for GET. The request runs on the shared client from HttpClientProvider and is kept in a
 * field so onCancelled can abort it. The class is abstract, so each use is a subclass, as in
 * BadgesManager.
 */
package com.sylazo.mobile.android.qgroups.network;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.utils.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public abstract class HttpRequestAsyncTask<T> extends AsyncTask<List<NameValuePair>, Void, ApiResponse<T>> {
	
	public static enum RequestType {
		POST, GET
	}
	
	/**
	 * These raw byte parts are used only for POST, and each one is labelled a JPEG named photo.jpg
	 * whatever the bytes actually hold.
	 */
	private List<ByteArrayPair> byteArrayList;

	/**
	 * Each path in this list is sent as a video/mp4 part named video.mp4 in POST requests, and the
	 * list is ignored for GET.
	 */
	private List<FileBodyPair> fileBodyList;
	
	private String url;
	/**
	 * The request is built in doInBackground on the worker thread and read by onCancelled on the
	 * UI thread, and it stays null until it is built.
	 */
	HttpUriRequest request = null;
	private RequestType requestType;
	private Class<?> objectType;
	/**
	 * When true, even a 200 reply has its payload bound to NullNode instead of objectType.
	 */
	private boolean noResponse;

	/**
	 * This counter numbers tasks in creation order for the log lines, and id holds this task's
	 * number.
	 */
	private static int counts = 0;

	private int id;
	
	public static class ByteArrayPair {
		private byte[] array;

		public byte[] getArray() {
			return array;
		}

		public void setArray(byte[] array) {
			this.array = array;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		private String name;

		public ByteArrayPair(byte[] array, String name) {
			super();
			this.array = array;
			this.name = name;
		}

	}

	public static class FileBodyPair {

		public FileBodyPair(String name, String filePath) {
			super();
			this.name = name;
			this.filePath = filePath;
		}

		public String getFilePath() {
			return filePath;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		private String name;
		private String filePath;

	}

	public HttpRequestAsyncTask(String url, RequestType requestType, Class<?> objectType, boolean noResponse, List<ByteArrayPair> byteArrayList) {
		this.url = url;
		this.requestType = requestType;
		this.objectType = objectType;
		this.byteArrayList = byteArrayList;
		String aToken = Settings.getInstance().getAccessToken();
		// A null or blank token adds nothing; otherwise the URL gains its first query parameter
		// here, which is why the GET branch joins its own parameters with & in that case.
		if (aToken != null && !aToken.trim().equals("")) {
			this.url = this.url + "?accessToken=" + aToken;
		}
		this.noResponse = noResponse;
		this.id = HttpRequestAsyncTask.counts;
		HttpRequestAsyncTask.counts++;
		Log.d("", "myasynctask: " + this.id + " CREATED");

	}

	/**
	 * This must be called before execute, because doInBackground reads the list while it builds
	 * the POST body.
	 */
	public void setFileBodyParams(List<FileBodyPair> pairs) {
		this.fileBodyList = pairs;
	}

	/**
	 * AsyncTask calls this on the UI thread after cancel() once doInBackground has returned, and
	 * it aborts the request if one was built.
	 */
	@Override
	protected void onCancelled(ApiResponse<T> result) {
		super.onCancelled(result);
		if (this.request != null) {
			request.abort();
		}
		Log.i("", "myasynctask: " + this.id + " cancelled");
	}

	/**
	 * The shorter constructors fill in noResponse = false and no byte parts.
	 */
	public HttpRequestAsyncTask(String url, RequestType requestType, Class<?> objectType) {
		this(url, requestType, objectType, false);
	}

	public HttpRequestAsyncTask(String url, RequestType requestType, Class<?> objectType, boolean noResponse) {
		this(url, requestType, objectType, noResponse, null);
	}

	public HttpRequestAsyncTask(String url, RequestType requestType, Class<?> objectType, List<ByteArrayPair> byteArrayList) {
		this(url, requestType, objectType, false, byteArrayList);
	}

	/**
	 * Only params[0] is read, so any later lists given to execute are ignored. The method never
	 * returns null: a failure comes back as an ApiResponse with the exception message passed to
	 * setHttpError, and a cancelled task gets an empty ApiResponse.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected ApiResponse<T> doInBackground(List<NameValuePair>... params) {
		ApiResponse<T> response = new ApiResponse<T>();

		try {
			HttpResponse httpResponse;

			if (this.requestType == RequestType.POST) {
				this.request = new HttpPost(this.url);
				MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
				multiPartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

				if (params != null && params.length > 0) {
					for (int i = 0; i < params[0].size(); i++) {
						// Each text value becomes a binary part holding its bytes in the platform
						// default charset, with no content type per part.
						multiPartEntityBuilder.addBinaryBody(params[0].get(i).getName(), params[0].get(i).getValue().getBytes());
					}
				}

				if (this.byteArrayList != null) {
					for (ByteArrayPair pair : this.byteArrayList) {
						multiPartEntityBuilder.addBinaryBody(pair.getName(), pair.getArray(), ContentType.create("image/jpeg"), "photo.jpg");
					}
				}

				if (this.fileBodyList != null && !this.fileBodyList.isEmpty()) {
					for (FileBodyPair pair : this.fileBodyList) {
						Log.i("videotest", "add " + pair.getName() + " " + pair.getFilePath());
						FileBody bin = new FileBody(new File(pair.getFilePath()), "video.mp4", "video/mp4", "UTF-8");
						multiPartEntityBuilder.addPart(pair.getName(), bin);
					}
				}

				((HttpPost) this.request).setEntity(multiPartEntityBuilder.build());
			} else {
				// For example, a URL that already holds ?accessToken=... gets "&" and then the
				// list [a=1, b="x y"] encoded as "a=1&b=x+y". The encoded string replaces
				// this.url, which is safe because AsyncTask allows only one execute per instance.
				if (params != null && params.length > 0 && params[0] != null) {
					if (!this.url.contains("?")) {
						this.url = this.url + "?";
					} else {
						this.url = this.url + "&";
					}
					String paramsString = URLEncodedUtils.format(params[0], "utf-8");
					this.url = this.url + paramsString;
				}
				this.request = new HttpGet(this.url);

			}
			// the query string carries the access token, so only host and path are logged
			Log.e(this.getClass().getName(), "url: " + request.getURI().getHost() + request.getURI().getPath());

			// The cancel checks bracket the blocking execute. Before it, nothing is sent; after
			// it, the body is drained with consumeContent so the shared client can reuse the
			// connection, and the reply is discarded.
			if (isCancelled()) {
				Log.i("", "myasynctask: " + this.id + " TASK CANCELED before request");
				return new ApiResponse<T>();
			}
			
			httpResponse = HttpClientProvider.getInstance().getHttpClient().execute(this.request);

			if (isCancelled()) {
				Log.i("", "myasynctask: " + this.id + " was CANCELED");
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				return new ApiResponse<T>();

			}

			StatusLine line = httpResponse.getStatusLine();

			// The whole body is buffered in memory and decoded by ByteArrayOutputStream.toString()
			// with the platform default charset before parsing.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(out);
			out.close();
			String responseString = out.toString();

			Log.d("", responseString);

			HttpEntity entity = httpResponse.getEntity();
			try {
				if (entity != null) {
					entity.consumeContent();
				}

				Log.i("", "myasynctask: " + this.id + " CONSUMED");

			} catch (IOException e1) {
				e1.printStackTrace();
			}

			Log.i("", "myasynctask: " + this.id + " EXECUTED");

			ObjectMapper mapper = new ObjectMapper();
			// A lone JSON object where a model expects an array is read as a one-element array,
			// and fields the models lack are skipped instead of failing the parse.
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			try {
				JavaType jtype;
				// Only a 200 reply with noResponse false binds the payload to objectType. Any
				// other status parses the same envelope with a NullNode payload, so an error body
				// still fills the ApiResponse fields. setSuccessful(true) follows any parse that
				// succeeds, so a 404 with a JSON body is also flagged successful.
				if (line.getStatusCode() == HttpStatus.SC_OK && !this.noResponse) {
					jtype = mapper.getTypeFactory().constructParametricType(ApiResponse.class, this.objectType);
				} else {
					jtype = mapper.getTypeFactory().constructParametricType(ApiResponse.class, NullNode.class);
				}

				response = mapper.readValue(responseString, jtype);
				response.setSuccessful(true);
				Log.d("", response.toString());

			} catch (Exception e) {
				Log.d("", "first catch");
				e.printStackTrace();
				response.setHttpError(e.getLocalizedMessage());
			}

		} catch (Exception e) {
			Log.d("", "second catch");
			e.printStackTrace();
			response.setHttpError(e.getLocalizedMessage());
		}

		return response;
	}

}
