/*
 * Holds a text SSDP/HTTP-style message as a status line plus headers, parses it from a stream or a
 * string, and serializes it back with getData(). Header names are stored upper-cased, so every
 * get, has and set ignores case. Parsing takes the first line as the status line. It then reads
 * "name: value" lines until a blank line, the end of input, or a line without a usable colon.
 * SSDPRequest and SSDPMSearchResponse build on this storage.
 */
package com.torletro.spark.upnp.ssdp;

import com.torletro.spark.utilities.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SSDPPacket {
    private static final char CHAR_CR = '\r';
    private static final char CHAR_LF = '\n';
    private static final String TAG = "SSDPPacket";
    
    /**
     * Protected so that SSDPRequest can validate it after the superclass constructor has parsed
     * it.
     */
    protected String mStatusLine = null;
    private HashMap<String, String> mParams = new HashMap<String, String>();
    
    public SSDPPacket() {
    }
    
    public SSDPPacket(InputStream is) {
        parse(is);
    }
    
    public SSDPPacket(String s) {
        parse(s);
    }
    
    /**
     * readLine returns an empty string both for a blank line and at end of stream. The
     * empty-length test therefore ends the header loop in both cases.
     */
    public void parse(InputStream is) {
        BufferedInputStream bis = new BufferedInputStream(is);
        
        /* Get information from status line */
        String line = readLine(bis);
        if (line != null) {
            mStatusLine = line;
            line = readLine(bis);
            
            /* Iterate entire input to get key/value */
            while (line != null && line.length() > 0) {
                // A position of 0 (leading colon) or -1 (no colon) stops parsing, and the headers
                // read so far are kept.
                int pos = line.indexOf(':');
                
                /* Line without a header name found, end process */
                if (pos <= 0) {
                    return;
                }
                
                String name = line.substring(0, pos);
                String value = line.substring(pos + 1, line.length());
                try {
                    // A name made only of spaces, as in " :x", trims to empty. setParam then
                    // throws, and that line is logged and skipped.
                    setParam(name.trim(), value.trim());                    
                } catch (SSDPException e) {
                    Logger.warning(TAG, e);
                }
                line = readLine(bis);
            }
        }
    }
    

    /**
     * LineNumberReader strips the CR/LF endings. A blank line has no colon, so it ends the header
     * loop through the pos check.
     */
    public void parse(String s) {
        StringReader strReader = new StringReader(s);
        LineNumberReader lineReader = new LineNumberReader(strReader);
        try {
            String line = lineReader.readLine();
            if (line != null) {
                mStatusLine = line;
                line = lineReader.readLine();
                
                while (line != null) {
                    int pos = line.indexOf(':');
                    
                    /* Line without a header name found, end process */
                    if (pos <= 0) {
                        return;
                    }
                    
                    String name = line.substring(0, pos);
                    String value = line.substring(pos + 1, line.length());
                    try {
                        setParam(name.trim(), value.trim());                    
                    } catch (SSDPException e) {
                        Logger.warning(TAG, e);
                    }
                    line = lineReader.readLine();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    } 

    /**
     * The output is the status line, CRLF, then each header as "NAME:value" CRLF, and a final
     * CRLF. HashMap iteration means the header order is not the order in which headers were set.
     */
    public String getData() {
        StringBuilder sb;
        if (null == mStatusLine) {
            sb = new StringBuilder();
        } else {
            sb = new StringBuilder(mStatusLine);
        }
        sb.append("\r\n");
        Iterator<Map.Entry<String, String>> itr
            = getParams().entrySet().iterator();
        while (itr.hasNext())
        {
            Map.Entry<String, String> e
                = itr.next();
            sb.append(e.getKey())
                    .append(":").append(e.getValue())
                    .append("\r\n");
        }
        sb.append("\r\n");
        return sb.toString();
    }
    
    public String getParam(String name) {
        return mParams.get(name.toUpperCase());
    }
    
    public boolean hasParam(String name) {
        return mParams.containsKey(name.toUpperCase());
    }
    
    public void setParam(String name, String value) throws SSDPException {
        if (name == null || name.length() == 0)
            throw new SSDPException(TAG, SSDPErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");
        // A repeated header name overwrites the earlier value, so the last occurrence wins.
        mParams.put(name.toUpperCase(), value);
    }
    
    /**
     * Returns the live map, and changes to it show up in getData().
     */
    public HashMap<String, String> getParams() {
        return mParams;
    }
    
    public String getStatusLine() {
        return mStatusLine;
    }
    
    public void setStatusLine(String statusLine) {
        mStatusLine = statusLine;
    }

    /**
     * Reads characters up to the next <LF> and returns them without <CR><LF>.
     * 
     * @param bis
     *            a BufferedInputStream to read from
     * @return String of read characters, empty if no bytes can be read
     *         (EOF)
     */
    private String readLine(BufferedInputStream bis) {
        // Reads one byte at a time and drops every CR. It stops at LF or when read returns 0 or
        // -1. The bytes are decoded with the platform charset. An InterruptedIOException, such as
        // a read timeout, quietly returns whatever was collected.
        int length;
        ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
        byte[] readBuf = new byte[1];
        
        try {
            length = bis.read(readBuf);
            while (length > 0 && readBuf[0] != CHAR_LF) {
                if (readBuf[0] != CHAR_CR) {
                    lineBuf.write(readBuf[0]);
                }
                length = bis.read(readBuf);
            }
        } catch (InterruptedIOException e) {
        } catch (IOException e) {
            Logger.warning(TAG, e);
        }
        return lineBuf.toString();
    }
}
