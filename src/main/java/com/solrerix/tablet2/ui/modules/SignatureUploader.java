/*
 * Uploads a signature image as a single-part multipart/form-data POST and maps the response into a
 * RESTCallResult. One overload compresses a Bitmap to PNG; the other sends the given bytes and
 * adds a CollectionDateTime query parameter. Both declare the body length up front, so what
 * CreateHeaders, the data and the closing boundary write must equal WrapperContentCount plus the
 * data size. Statuses below 400 return at once; higher ones try to read a CustomErrorMessage from
 * the error body.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.core.serialization.JSONCommonObjectConverter;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CustomErrorMessage;
import com.solrerix.rest.services.AuthenticationService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Provider;

public class SignatureUploader {
	/**
	 * Both CreateHeaders and WrapperContentCount build their text from these delimiter fields, so
	 * changing them here keeps the two in step.
	 */
	String lineEnd = "\r\n";
	String twoHyphens = "--";
	String boundary = "*****";
	@Inject Provider<Activity> _activityProvider;
	@Inject AuthenticationService _authenticationService;
	@Inject IJSONConverterProvider _converterProvider;

	/**
	 * Runs the request on the calling thread; Android refuses network calls on the main thread, so
	 * callers run this in the background.
	 */
	public RESTCallResult<Void> UploadSignatureSync(Bitmap bitmap, String url) {
		RESTCallResult<Void> result = new RESTCallResult<Void>();
		HttpURLConnection conn = null;
		try {
			ByteArrayOutputStream bitmapBytes = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value is ignored; the whole image is held in memory
			// so its size is known before the request starts.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapBytes);

			URL urlToPost = null;
			// Every occurrence of localhost in the URL is replaced by a fixed address before
			// connecting.
			if (url.contains("localhost")) {
				String newUrl = url.replace("localhost", "10.0.2.2");
				urlToPost = new URL(newUrl);
			} else {
				urlToPost = new URL(url);
			}

			conn = (HttpURLConnection)urlToPost.openConnection();
			_authenticationService.EnsureRequestAuthenticated(conn);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

			// For a 2000-byte PNG the declared length is 118 + 2000 = 2118; writing any other
			// number of bytes makes the connection fail.
			conn.setFixedLengthStreamingMode(WrapperContentCount() + bitmapBytes.size());
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			CreateHeaders(dos);

			dos.write(bitmapBytes.toByteArray());

			dos.writeBytes(this.lineEnd);
			// The boundary followed by two hyphens ends the multipart body.
			dos.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);

			bitmapBytes.close();

			dos.flush();

			dos.close();

			result.statusCode = conn.getResponseCode();
			result.reasonPhrase = conn.getResponseMessage();


			// Statuses of 400 and up fall through to read the error body.
			if (result.statusCode < 400) {
				conn.disconnect();
				return result;
			}

		} catch (Exception ex) {
			// Any exception in the request puts only its message in reasonPhrase and returns.
			result.reasonPhrase = ex.getMessage();
			if (conn != null) conn.disconnect();
			return result;
		}

		try {
			InputStream streamResult = conn.getErrorStream();

			if (streamResult != null) {
				String LineResult = HelperMethods.convertStreamToString(streamResult);
				// Only an error body that mentions CustomErrorMessage is parsed into CustomError.
				// Other bodies are dropped, and read or parse failures are ignored, so the status
				// code is still returned.
				if (LineResult != null && !TextUtils.isEmpty(LineResult) && LineResult.contains("CustomErrorMessage")) {
					JSONCommonObjectConverter<CustomErrorMessage> converter = new JSONCommonObjectConverter<CustomErrorMessage>(_converterProvider);
					result.CustomError = converter.Convert(LineResult,CustomErrorMessage.class);
				}
			}
		} catch (Exception e) {
			//Eat it.
		}

		conn.disconnect();
		return result;
	}

	/**
	 * Same request flow as the Bitmap overload, except the bytes are sent as given and the URL
	 * gets a CollectionDateTime query parameter.
	 */
	public RESTCallResult<Void> UploadSignatureSync(byte[] signatureBytes, String url, String dateTimeCollected) {
		RESTCallResult<Void> result = new RESTCallResult<Void>();
		HttpURLConnection conn = null;
		try {
			URL urlToPost = null;
			String urlAdjusted = null;
			if (url.contains("localhost")) {
				urlAdjusted = url.replace("localhost", "10.0.2.2");
			} else {
				urlAdjusted = url;
			}

			// The query parameter is added to the URL after the localhost replacement.
			RestPathBuilder pathBuilder = new RestPathBuilder(urlAdjusted);
			pathBuilder.AddQueryParam("CollectionDateTime",dateTimeCollected);


			urlToPost = new URL(pathBuilder.getPath());

			conn = (HttpURLConnection)urlToPost.openConnection();
			_authenticationService.EnsureRequestAuthenticated(conn);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

			conn.setFixedLengthStreamingMode(WrapperContentCount() + signatureBytes.length);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			CreateHeaders(dos);

			dos.write(signatureBytes);

			dos.writeBytes(this.lineEnd);
			dos.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);

			dos.flush();

			dos.close();

			result.statusCode = conn.getResponseCode();
			result.reasonPhrase = conn.getResponseMessage();


			if (result.statusCode < 400) {
				conn.disconnect();
				return result;
			}

		} catch (Exception ex) {
			result.reasonPhrase = ex.getMessage();
			if (conn != null) conn.disconnect();
			return result;
		}

		try {
			InputStream streamResult = conn.getErrorStream();

			if (streamResult != null) {
				String LineResult = HelperMethods.convertStreamToString(streamResult);
				if (LineResult != null && !TextUtils.isEmpty(LineResult) && LineResult.contains("CustomErrorMessage")) {
					JSONCommonObjectConverter<CustomErrorMessage> converter = new JSONCommonObjectConverter<CustomErrorMessage>(_converterProvider);
					result.CustomError = converter.Convert(LineResult,CustomErrorMessage.class);
				}
			}
		} catch (Exception e) {
			//Eat it.
		}

		conn.disconnect();
		return result;
	}

	/**
	 * Writes the part header: the opening boundary, a form field named bitmap with a file name,
	 * the PNG content type and a blank line before the data. Any change here must be mirrored in
	 * WrapperContentCount.
	 */
	private void CreateHeaders(DataOutputStream dos) throws IOException {
		dos.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
		dos.writeBytes("Content-Disposition: form-data; name=\"bitmap\";filename=\"bitmap.bmp\"" + this.lineEnd);
		dos.writeBytes("Content-Type: image/png" + this.lineEnd);
		dos.writeBytes(this.lineEnd);
	}

	/**
	 * Rebuilds the header and footer text to count their bytes. The text is ASCII and writeBytes
	 * writes one byte per char, so length equals bytes written: 105 for the header plus 13 for the
	 * footer, 118 in all.
	 */
	private int WrapperContentCount() {
		String wrapHeader = this.twoHyphens + this.boundary + this.lineEnd
				+ "Content-Disposition: form-data; name=\"bitmap\";filename=\"bitmap.bmp\"" + this.lineEnd
				+ "Content-Type: image/png" + this.lineEnd + this.lineEnd;



		String wrapFooter = this.lineEnd + this.twoHyphens + this.boundary + this.twoHyphens
				+ this.lineEnd;

		return wrapHeader.length() + wrapFooter.length();
	}
}
