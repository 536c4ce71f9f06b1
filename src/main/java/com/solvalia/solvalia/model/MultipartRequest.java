/*
 * Builds a multipart/form-data POST in memory: one part per text field, then the file part, then
 * the closing boundary. Null params go to GsonRequest so its form encoding adds nothing, and this
 * class supplies the body and content type itself. The answer is parsed by the inherited
 * GsonRequest code.
 */
package com.solvalia.solvalia.model;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A multipart/form-data POST: each param as a field and the file under fileField. Progress is
 * reported to the listener while the body is built; the answer is parsed as GsonRequest does.
 */
public class MultipartRequest<T> extends GsonRequest<T> {

	public interface MultipartProgressListener {
		void transferred(long transferred, int progress);
	}

	private static final String BOUNDARY = "----SolvaliaBoundary7MA4YWxkTrZu0gW";
	private final File file;
	/**
	 * Supplied by the caller rather than read from the file; it is used only as the divisor for
	 * the progress percentage.
	 */
	private final long fileLength;
	private final Map<String, String> fields;
	private final String fileField;
	private final MultipartProgressListener progressListener;

	public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<T> listener, Class<T> clazz,
			File file, long fileLength, Map<String, String> params, Map<String, String> headers, String fileField,
			MultipartProgressListener progressListener) {
		super(Method.POST, url, clazz, null, headers, listener, errorListener);
		this.file = file;
		this.fileLength = fileLength;
		this.fields = params;
		this.fileField = fileField;
		this.progressListener = progressListener;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			if (fields != null) {
				for (Map.Entry<String, String> entry : fields.entrySet()) {
					bos.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			bos.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is copied into the byte array before Volley sends it, so memory use
			// grows with the file size.
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			long transferred = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
				transferred += read;
				// Progress counts bytes copied into the body, not bytes sent. For a 10,000-byte
				// file, reads of 4096, 4096 and 1808 report 40, 81 and 100; a fileLength of 0 or
				// less always reports 100.
				progressListener.transferred(transferred, fileLength > 0 ? (int) (transferred * 100 / fileLength) : 100);
			}
			in.close();
			bos.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// Any IOException yields a null body.
			return null;
		}
		return bos.toByteArray();
	}
}
