/*
 * Extends Apache's MultipartEntity so that sending the body reports upload progress. writeTo wraps
 * the destination stream in HttpPostOutputStream, which passes each write to the real stream and
 * then gives the handler the running byte total. The handler is supplied at construction and may
 * be null, in which case bytes are written with no reports.
 */
package tw.com.quarotor.gvpatrol.multipartform;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MyMultipartEntity extends MultipartEntity {
   
	private final HttpPostProgressHandler handler;
	
	/**
     * Constructor with default mode.
     */
	public MyMultipartEntity(final HttpPostProgressHandler h) {
		super();
		this.handler = h;
	}

    /**
     * Public constructor with given mode.
     * @param mode
     */
    public MyMultipartEntity(final HttpMultipartMode mode,
    		final HttpPostProgressHandler h) {
        super(mode);
        this.handler = h;
    }

    /**
     * Public constructor with given mode, boundary and charset.
     * @param mode
     * @param boundary
     * @param charset
     */
    public MyMultipartEntity(final HttpMultipartMode mode,
    		final String boundary, final Charset charset, final HttpPostProgressHandler h) {
    	super(mode, boundary, charset);
        this.handler = h;
    }
    
    @Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new HttpPostOutputStream(outstream, this.handler));
	}
    
    public static class HttpPostOutputStream extends FilterOutputStream {

    	private final HttpPostProgressHandler handler;
    	/**
    	 * Counts bytes for one stream instance; each writeTo call makes a new stream, so the count
    	 * restarts at 0 for every write of the entity.
    	 */
    	private long transferred;
    	
    	public HttpPostOutputStream(OutputStream out, final HttpPostProgressHandler h) {
    		super(out);
    		this.handler = h;
			this.transferred = 0;
		} 
    	
    	/**
    	 * Overriding this array form keeps FilterOutputStream from splitting a block into
    	 * single-byte writes, so one block yields one report.
    	 */
    	public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The count grows only after the underlying write returns, so a failed write is not
			// counted; writes of 4096 then 100 bytes report 4096, then 4196.
			this.transferred += len;
			if (this.handler != null) {
				this.handler.postStatusReport(this.transferred);
			}
    	}
    	
    	public void write(int b) throws IOException {
    		out.write(b);
    		this.transferred++;
    		if (this.handler != null) {
    			this.handler.postStatusReport(this.transferred);
    		}
    	}
    }
}
