/*
 * Callback for HTTP post progress; MyMultipartEntity reports cumulative bytes through
 * postStatusReport.
 */
package tw.com.quarotor.gvpatrol.multipartform;

public interface HttpPostProgressHandler {  
    void postStatusReport(long uploadedSize);
    void setPostDataSize(long size);
    void postException();
}
