/*
 * Answers a directory service's HTTP requests by the first segment of the request path.
 * "FileStream" requests go to an HttpDirectoryFileHandler, "scpd.xml" gets a fixed, empty service
 * description, and any other request is passed to the superclass. getRequestResponseString
 * implements the browse action. It checks the query parameters, runs the browse behind a
 * storage-permission check on newer Android versions and rewrites each item resource's url tag
 * into an absolute file-stream URL. The result is then packed as the response string.
 */
package com.torletro.spark.http.directory;

import android.os.Build;

import com.torletro.http.server.AbsSimpleStringRequestHandler;
import com.torletro.http.server.CLHttpStatus;
import com.torletro.http.server.HttpException.HttpStatusException;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.HttpResponse;
import com.torletro.http.server.IHttpAccessControl;
import com.torletro.http.server.IHttpRequestHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.CLDLMetadata.Res;
import com.torletro.spark.directory.CLDLObject;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.spark.upnp.IHttpServiceHandler;
import com.torletro.spark.utilities.Logger;

import java.util.ArrayList;

public class HttpDirectoryHandler extends AbsSimpleStringRequestHandler implements IHttpServiceHandler {
    /**
     * Path segment that selects the SCPD reply; it also ends the URL returned by getScpdUrl.
     */
    private static final String SCPD_HANDLER_RECOGNITION = "scpd.xml";
	/**
	 * Sub-handler whose response is always DUMMY_SCPD_STRING, whatever the request holds; it is
	 * built with a null access control.
	 */
	private static class ScpdHandler extends AbsSimpleStringRequestHandler {

        public ScpdHandler() {
            super(null);
        }

        @Override
        public String getRequestResponseString(HttpRequest request, String reqBody) throws HttpStatusException {
            return DUMMY_SCPD_STRING;
        }
    }
	/**
	 * Service description with empty action and state-variable lists.
	 */
	private static final String DUMMY_SCPD_STRING = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
            "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">" +
            "<specVersion>" +
            "    <major>1</major>" +
            "    <minor>0</minor>" +
            "</specVersion>" +
            "<actionList />" +
            "<serviceStateTable />" +
            "</scpd>";

    private final static String TAG = "HttpDirectoryHandler";
	
    /**
     * Query parameter names read by getRequestResponseString; action must equal "browse", ignoring
     * case.
     */
    private final static String DL_PARAM_ACTION = "action";
    private final static String DL_PARAM_ID = "id";
    private final static String DL_PARAM_START_INDEX = "startIndex";
    private final static String DL_PARAM_REQUEST_COUNT = "requestCount";
    
    /**
     * Path segment for file streams, used both to build the file handler's URL prefix and to route
     * incoming requests.
     */
    private final static String FILE_HANDLER_PREFIX = "FileStream";
    private final static String EVENT_SUB_HANDLER_PREFIX = "Event";
    private PermissionCheckingProxy mPermissionCheckingProxy = null;
    private String mPrefix = null;
    private ICLDLBrowseHandler mDirBrowseHandler = null;
    private HttpDirectoryFileHandler mFileHandler = null;
    private IHttpRequestHandler mScpdHandler = null;
    
    
    /**
     * Constructor
     * @param prefix prefix of the service URL
     * @param browseHandler the handler for browsing directory
     * @param accessControl optional, access control callback
     */
    public HttpDirectoryHandler(String prefix, ICLDLBrowseHandler browseHandler, IHttpAccessControl accessControl, PermissionCheckingProxy permissionCheckingProxy) {
        super(accessControl);
        mPrefix = prefix;
        mPermissionCheckingProxy = permissionCheckingProxy;
        mDirBrowseHandler = browseHandler;
        // The file handler shares this handler's browse handler and access control. Its prefix
        // ends in FileStream, so the links it builds route back through the FileStream branch of
        // handleRequest.
        mFileHandler = new HttpDirectoryFileHandler(prefix + "/" + FILE_HANDLER_PREFIX, browseHandler, accessControl);
        mScpdHandler = new ScpdHandler();
    }
    
    public IHttpRequestHandler getScpdHandler() {
        return mScpdHandler;
    }
    
    @Override
    public String getScpdUrl() {
        // The SCPD, event and control URLs begin with "/", while the file handler's prefix does
        // not.
        return "/" + mPrefix + "/" + SCPD_HANDLER_RECOGNITION;
    }
    
    @Override
    public String getEventSubUrl() {
        return "/" + mPrefix + "/" + EVENT_SUB_HANDLER_PREFIX;
    }
    
    @Override
    public String getControlUrl() {
        return "/" + mPrefix + "/";
    }
    
    /**
     * Dispatches file stream, SCPD and browse requests.
     */
    @Override
    public boolean handleRequest(HttpRequest request,
            HttpResponse response) throws HttpStatusException {
        boolean handled = true;
        // The first path segment is taken off the request here, so the sub-handlers see the
        // remaining path.
        String prefix = request.getPrefixFromUriAndRemove();
        // The file and SCPD branches ignore their handlers' return values and report the request
        // as handled.
        if (prefix.equals(FILE_HANDLER_PREFIX)) {
            // file request
            mFileHandler.handleRequest(request, response);
        } else if (prefix.equals(SCPD_HANDLER_RECOGNITION)) {
        	// SCPD request
            mScpdHandler.handleRequest(request, response);
        	
        } else {
            handled = super.handleRequest(request, response);
        }
        return handled;
    }
    
    
    
    @Override    
    public String getRequestResponseString(HttpRequest request,
            String reqBody) throws HttpStatusException {
        String action = request.getParam(DL_PARAM_ACTION);
        String id = request.getParam(DL_PARAM_ID);
        String startIndexStr = request.getParam(DL_PARAM_START_INDEX);
        String requestCountStr = request.getParam(DL_PARAM_REQUEST_COUNT);

        int startIndex = 0;
        // Without a requestCount parameter, -1 is passed on as returnCount.
        int requestCount = -1;
        
        // A missing or empty action, any action other than browse, or a missing or empty id is
        // rejected as 400.
        if (action == null || action.length() == 0 || !action.equalsIgnoreCase("browse") || 
            id == null || id.length() == 0) {
            // invalid param
            throw new HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "Invalid arguments.");
        }
        
        if (startIndexStr != null && startIndexStr.length() > 0) {
            // A non-numeric startIndex or requestCount throws NumberFormatException out of this
            // method instead of an HTTP status.
            startIndex = Integer.valueOf(startIndexStr);
        }
        if (requestCountStr != null && requestCountStr.length() > 0) {
            requestCount = Integer.valueOf(requestCountStr);
        }
        
        CLDLBrowseArgument arg = new CLDLBrowseArgument();
        CLDLBrowseResult result = new CLDLBrowseResult();

        arg.id = id;
        // The request id is used both as the short id and as the full id.
        arg.fullId = id;
        arg.startIndex = startIndex;
        arg.returnCount = requestCount;
        
        try {
			// Below Android M the browse runs without a check. From M onward it needs
			// WRITE_EXTERNAL_STORAGE from the proxy, and the base proxy always answers false.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				mDirBrowseHandler.browse(arg, result);
			} else {
				if (mPermissionCheckingProxy.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
					mDirBrowseHandler.browse(arg, result);
				} else {
					// A refused permission is reported as 404, the same status as an unknown id.
					throw new HttpStatusException(CLHttpStatus.HTTP_NOT_FOUND, "No Permission");
				}
			}
        } catch (CLDLException.CLDLNoSuchObjectException e) {
            // An unknown object id becomes 404 with the browse exception's message.
            throw new HttpStatusException(CLHttpStatus.HTTP_NOT_FOUND, e.getLocalizedMessage());
        }
        
        int num = result.size();
        for (int i = 0; i < num; ++i) {
            CLDLObject obj = result.get(i);
            // Only items are rewritten; other results are packed as they are.
            if (obj instanceof CLDLItem) {
                CLDLItem item = (CLDLItem)obj;
                CLDLMetadata meta = item.getMetadata();
                ArrayList<Res> resList = meta.getAllRes();
                for (Res res : resList) {
                    if (res != null) {
                        try {
                            String extension = res.getTagValue("ext");
                            if (extension != null && extension.length() > 0) {
                                // The url tag is overwritten in place, so the packed result
                                // carries absolute file-stream URLs instead of the stored tag
                                // values.
                                res.setTagValue("url", mFileHandler.getFileCompleteUrlWithExtension(request, res, extension));
                            } else {
                                res.setTagValue("url", mFileHandler.getFileCompleteUrl(request, res));
                            }
                        } catch (Exception e) {
                            // A failure on one resource is only logged; that resource keeps its
                            // old url and the loop goes on.
                            Logger.warning(TAG, e);
                        }
                    }
                }
                
            }
        }
        String ret = null;
        try {
            ret = result.pack();
        } catch (Exception e) {
            e.printStackTrace();
            // Any packing failure becomes a 500 with a fixed message.
            throw new HttpStatusException(CLHttpStatus.HTTP_INTERNAL_SERVER_ERROR, "Error when pack the result");
        }
        return ret;
    }
}
