/*
 * Serves a directory item's bytes over HTTP, either whole or as the byte ranges named in a Range
 * header. handleRequest checks access, opens the item's stream through the browse handler and
 * parses any Range header into half-open Range objects. It then sets the status, length and range
 * headers and copies each range to the response in BLOCK_SIZE chunks. With more than one range it
 * writes a multipart/byteranges body with a boundary line and a Content-range header before each
 * part. getFileCompleteUrl and getFileCompleteUrlWithExtension build the URLs that lead back to
 * this handler through mPrefix.
 */
package com.torletro.spark.http.directory;

import android.util.Log;

import com.torletro.http.server.CLHttpStatus;
import com.torletro.http.server.HttpException.HttpStatusException;
import com.torletro.http.server.HttpMessage;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.HttpResponse;
import com.torletro.http.server.HttpUtils;
import com.torletro.http.server.IHttpAccessControl;
import com.torletro.http.server.IHttpRequestHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLMetadata.Res;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class HttpDirectoryFileHandler implements IHttpRequestHandler 
{
    private final static String TAG = "HttpDirectoryFileHandler";

    /**
     * URL path placed before each item's url tag when links are built; it is not used when
     * handling a request.
     */
    private String mPrefix = null;
    /**
     * Source of item streams: every call to getUPnPItemInputStream asks it for a fresh stream by
     * id.
     */
    private ICLDLBrowseHandler mDirBrowseHandler = null;
    /**
     * Optional; when null, requests skip the access callback.
     */
    private IHttpAccessControl mAccessControl = null;
    
    /**
     * Size of the copy buffer, and so the largest single read from an item stream.
     */
    private final static int BLOCK_SIZE = 2048;
    
    /**
     * Byte range with start inclusive and end exclusive, so a header range 0-499 is held as start
     * 0, end 500.
     */
    private static class Range 
    {
        public Range(long start, long end) 
        {
            this.start = start;
            this.end = end;
        }
        
        /**
         * Number of bytes in the range; with the exclusive end, start 0 and end 500 give 500.
         */
        public long size() {
            return end - start;
        }
        
        /** the "first-last" form of Content-Range, whose last byte is inclusive */
        public String toString() {
            return start + "-" + (end - 1);
        }
        
        public long start;
        public long end;
    }
    
    public HttpDirectoryFileHandler(String prefix, ICLDLBrowseHandler directoryHandler, IHttpAccessControl accessControl) {
        mPrefix = prefix;
        mDirBrowseHandler = directoryHandler;
        mAccessControl = accessControl;
    }
    
    /* (non-Javadoc)
     * @see com.torletro.http.server.IHttpRequestHandler#handleRequest(com.torletro.http.server.HttpRequest, com.torletro.http.server.HttpResponse)
     */
    @Override
    public boolean handleRequest(HttpRequest request, HttpResponse response)
            throws HttpStatusException 
    {
		// The access callback runs before any lookup, so it can refuse a request by throwing
		// before the item is opened.
		if (mAccessControl != null) {
			mAccessControl.onRemoteRequestAccessPrivilege(request);
		}
        // A URI with no '/' at all is rejected as 400 before any item lookup.
        int pos = request.getUri().lastIndexOf('/');
        if (pos < 0) {
            throw new HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "Invalid request");
        }
        String id = request.getPrefixFromURI();
        Logger.debug(TAG, "id=" + id);
        
        // A null stream means the browse handler knows no item with this id, which becomes 404.
        UPnPItemInputStream uiis = getUPnPItemInputStream(id);
        if (uiis == null) {
            throw new HttpStatusException(CLHttpStatus.HTTP_NOT_FOUND, "NOT_FOUND: specified resource is not found: " + id);
        }

        ArrayList<Range> ranges = null;
        String rangesHeader = request.get(HttpMessage.RANGE);
        if (rangesHeader != null) {
            // Unusable specifiers are dropped during parsing, so a header whose ranges all fall
            // outside the item yields an empty list and a 416.
            ranges = parseRangeHeader(rangesHeader, uiis.size());
            if (ranges == null || ranges.size() == 0) {
                throw new HttpStatusException(CLHttpStatus.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE, "None of the range-specifier values in the Range request-header field overlap the current extent of the selected resource");
            }
        }
        
        // With no Range header the whole item is sent as one range, 0 to size.
        if (ranges == null) {
            ranges = new ArrayList<HttpDirectoryFileHandler.Range>();
            ranges.add(new Range(0, uiis.size()));
        }
        String multiPartString = null;
        byte []multipartBuf = null;
        // A single range is sent as a plain body; 206 and Content-Range are added only when the
        // client asked for a range, so a full download stays 200.
        if (ranges.size() == 1) {
            // set immediately
            response.setContentLength(ranges.get(0).size());
            if (rangesHeader != null) {
                response.status = CLHttpStatus.HTTP_PARTIAL_CONTENT;
                response.set("Content-Range", "bytes " + ranges.get(0) + "/" + uiis.size());
            }
        } else {
            // multipart
            multiPartString = String.valueOf(MiscUtils.getCurrentUnixtime());
            response.setContentType(HttpMessage.CONTENT_TYPE_MULTIPART_BYTERANGES + " " + HttpMessage.MULTIPART_BOUNDARY + multiPartString);
            response.status = CLHttpStatus.HTTP_PARTIAL_CONTENT;
            response.set("Accept-Ranges", "bytes");
            // One boundary line, CRLF--token CRLF, is reused before every part; its bytes are
            // changed in place later to form the closing boundary.
            multipartBuf = ("\r\n--" + multiPartString + "\r\n").getBytes();
            // each part's boundary, header and bytes, then the closing boundary
            long contentLength = multipartBuf.length;
            // The total counts one boundary, header and payload per part plus a closing boundary
            // of the same length. Two 100-byte parts with boundary length B and header lengths H1
            // and H2 give B + (B+H1+100) + (B+H2+100).
            for (Range r : ranges) {
                contentLength += multipartBuf.length + partHeader(r, uiis.size()).length() + r.size();
            }
            response.setContentLength(contentLength);
        }
        
        // Headers must be complete before this point, because the content length and status have
        // to be set before the body stream is taken.
        OutputStream responseStream = startResponse(response);
        byte buf[] = new byte[BLOCK_SIZE];
        try {
            for (Range r : ranges) {
                if (multipartBuf != null) {
                	Log.d(TAG, "write sock: boundary");
                    // multipart
                    Logger.debug(TAG, "sending boundary");
                    responseStream.write(multipartBuf, 0, multipartBuf.length);
                    responseStream.flush();
                    Logger.debug(TAG, "sending content range");
                    // buf is replaced here by the header bytes, so later reads in this part are
                    // capped at the header's length rather than BLOCK_SIZE.
                    buf = partHeader(r, uiis.size()).getBytes();
                    responseStream.write(buf, 0, buf.length);
                    responseStream.flush();
                }
                // This assumes the stream is at position 0: a single range uses the stream opened
                // above, and in multipart mode the stream is reopened after each part.
                uiis.skip(r.start);
                long leftLen = r.size();
                while (true) {
                	Log.d(TAG, "read: from " + uiis.current() + " for " + (int)((leftLen > buf.length) ? buf.length : leftLen) + "bytes");
                	// Each read asks for the smaller of the bytes left and buf's length. The cast
                	// to int is safe because that value never exceeds buf.length.
                	int retLen = uiis.read(buf, 0, (int)((leftLen > buf.length) ? buf.length : leftLen));
                	Log.d(TAG, "write sock");
                    if (retLen > 0) {
                        try {
                            responseStream.write(buf, 0, retLen);
                            responseStream.flush();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            throw new HttpStatusException(CLHttpStatus.HTTP_INTERNAL_SERVER_ERROR, ioe);
                        }
                    }
                    // A zero or negative read also ends the part, so a stream shorter than
                    // expected stops the copy instead of looping forever.
                    leftLen -= retLen;
                    if (retLen <= 0 || leftLen <= 0) {
                        uiis.close();
                        uiis = null;
                        // After the last part this still opens a fresh stream, and the finally
                        // block closes it.
                        if (multipartBuf != null) {
                            // multi-part
                            // reopen
                            uiis = getUPnPItemInputStream(id);
                        }
                        break;
                    }
                }
            }
            if (multipartBuf != null) {
                // end of multipart
                int len = multipartBuf.length;
                // Turning the trailing CRLF into "--" makes the closing boundary CRLF--token--,
                // the same length counted in contentLength.
                multipartBuf[len-1] = '-';
                multipartBuf[len-2] = '-';
                responseStream.write(multipartBuf, 0, len);
            }
            responseStream.flush();
        } catch (IOException ioe) {
            Logger.warning(TAG, ioe);
        }
        finally
        {
        	// Both streams are closed however the copy ended. uiis is null here whenever the last
        	// part closed it and no reopen happened.
        	try {
				if (responseStream != null) {
				    responseStream.close();
				}
				if (uiis != null) {
				    uiis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        // Returns true even after a logged IOException, because the response has already been
        // started.
        return true;
    }
    
    /**
     * Per-part header with the inclusive last byte, for example "Content-range: bytes 0-499/1000"
     * followed by a blank line.
     */
    private static String partHeader(Range r, long size) {
        return "Content-range: bytes " + r.toString() + "/" + size + "\r\n\r\n";
    }

    private OutputStream startResponse(HttpResponse response) throws HttpStatusException 
    {
        return response.getSendContentStream();
    }

    /**
     * Each call builds a new browse argument holding only the id and returns whatever stream the
     * browse handler gives, possibly null.
     */
    private UPnPItemInputStream getUPnPItemInputStream(String id) throws HttpStatusException 
    {    	
        CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.setId(id);

        return mDirBrowseHandler.getItemInputStream(arg);
    }

    private ArrayList<Range> parseRangeHeader(String rangesHeader, long fileSize) 
    {
        ArrayList<Range> ranges = new ArrayList<HttpDirectoryFileHandler.Range>();
        // Only headers starting with RANGE_BYTES are parsed; any other unit gives an empty list.
        if (rangesHeader.startsWith(HttpMessage.RANGE_BYTES)) {
            int index = rangesHeader.indexOf('=');
            if (index > 0) {
                String byteString = rangesHeader.substring(index+1).trim();
                // Each comma-separated specifier is parsed separately, so one malformed entry is
                // skipped without discarding the rest.
                StringTokenizer st = new StringTokenizer(byteString, ",");
                while (st.hasMoreTokens()) {
                    try {
                        String rangeString = st.nextToken().trim();
                        index = rangeString.indexOf('-');
                        long start = 0;
                        long end = 0;
                        // A leading '-' is a suffix range. With a 1000-byte file, "-200" gives
                        // start 800 and end 1000, and a length larger than the file is clamped to
                        // start 0. A bare "-" fails to parse and is skipped.
                        if (index == 0) {
                            // suffix range: last N bytes
                            if (rangeString.length() <    1) {
                                // invalid range string
                                continue;
                            }
                            long len = Long.valueOf(rangeString.substring(1));
                            end = fileSize;
                            start = Math.max(0, end - len);
                        } else if (index < 0) {
                            // invalid, ignore
                            continue;
                        } else {
                            // An open range such as "500-" on a 1000-byte file runs from 500 to
                            // the end: start 500, end 1000.
                            if (index == (rangeString.length()-1)) {
                                start = Long.valueOf(rangeString.substring(0, rangeString.length()-1));
                                end = fileSize;
                            } else {
                                start = Long.valueOf(rangeString.substring(0, index));
                                // The header's last byte is inclusive, so one is added: "0-499"
                                // becomes end 500.
                                end = Long.valueOf(rangeString.substring(index+1)) + 1;
                            }
                        }
                        // end is exclusive: a range must hold at least one byte of the file
                        if (start >= 0 && start < end && end <= fileSize) {
                            // Only ranges that pass the bounds check are kept. For example,
                            // "0-1500" on a 1000-byte file gives end 1501 and is dropped.
                            Range range = new Range(start, end);
                            ranges.add(range);
                        }
                    } catch (NumberFormatException ne) {
                        // skip malformed range
                    }
                }
            }
        }
        return ranges;
    }
    
    /**
     * Get the HTTP response file URL from CLDLMetadata.Res and the HTTP request
     * @param request the HTTP request
     * @param res CLDLMetadata.Res
     * @return the HTTP response file URL
     * @throws Exception
     */
    public String getFileCompleteUrl(HttpRequest request, Res res) throws Exception
    {
        // Same URL without a file extension.
        return getFileCompleteUrlWithExtension(request, res, null);
    }
    
    /**
     * Not to use it unless you know what you are doing
     * <P>Construct HTTP response file URL with extension specified by caller</P>
     * <P>In this way, the URL would be appended with .jpg, .mp4, etc</P>
     * @param request HTTP request
     * @param res CLDLMetadata.Res
     * @param extension
     * @return the HTTP response file URL
     * @throws Exception
     */
    public String getFileCompleteUrlWithExtension(HttpRequest request, Res res, String extension) throws Exception
    {
        // The path is mPrefix, then the resource's url tag, then an optional ".ext". For example,
        // prefix "dir/FileStream", url "42" and extension "jpg" give "dir/FileStream/42.jpg", made
        // absolute against the request's local root URL.
        return HttpUtils.completeUrl(request.localRootUrl, 
                mPrefix + "/" + res.getTagValue("url") + (extension == null ? "" : "." + extension));
    }
}
