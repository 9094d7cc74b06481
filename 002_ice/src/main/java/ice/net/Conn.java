/*
 * Sends an HTTP request on a socket and parses the response's status line and headers from a 64 KB
 * buffer, passing each line to the HttpURLConnection. The state field goes from 0 (status line) to
 * 1 (headers) to 2 (done). Bytes that follow the headers seed the body stream.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection to a web server. It sends the request and parses the
 * status line and headers of the response before handing out a
 * stream to the body.
 **/

class Conn {
    /* HTTP socket I/O streams */
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean connected;
    private byte[] buffer = new byte[65536];
    private int pos;
    private int end;
    private int lineStart;
    private int state;
    private boolean skipLineEnd = false;
    private boolean lineEndPending = false;
    private HttpURLConnection httpConnection;
    private MyInputStream bodyStream;

    Conn(Socket s) throws IOException {
	socket = s;
	in = socket.getInputStream();
	out = socket.getOutputStream();
	connected = true;
    }

    synchronized void disconnect(HttpURLConnection httpConnection) throws IOException {
        socket.close();
	connected = false;
    }

    synchronized InputStream getInputStream( HttpURLConnection httpConnection) {

	this.httpConnection = httpConnection;
	// Later calls reuse the body stream and do not send the request again.
	if ( bodyStream != null )
	    return bodyStream;
	// send the request
	httpConnection.writeRequest( out );
	// get the response
	while ( state != 2 )  {
	    // shift buffer
	    if ( pos == buffer.length ) {
		// When the buffer is full, the unfinished line is moved to the front so the next read can
		// complete it.
		System.arraycopy( buffer, lineStart, buffer, 0, pos - lineStart );
		pos = buffer.length - lineStart;
		lineStart = 0;
		end = pos;
	    }
	    // read
	    int read = 0;
	try { 
            if(connected)
	    read = in.read( buffer, end, buffer.length - end );
	}
	catch(IOException e){
	    read = -1;
	} 
	// A read error, end of stream or closed connection before the headers end yields null.
	if ( read <= 0 ) {
		return null;
	    }
	    end += read;

	    // parse
	    while ( pos < end && state != 2 )  {
		if ( skipLineEnd ) {
		    if ( buffer[pos] == '\r' )
			pos++;
		    if ( pos < end && buffer[pos] == '\n' )
			pos++;
		    if ( pos < end )
			skipLineEnd = false;
		} else if ( state == 0 ) {
		    parseStatusLine();
		} else if ( state == 1 ) {
		    parseHeaderLine();
		}
	    } // while
	}
	// headers complete
	bodyStream = new MyInputStream( in, buffer, pos, end - pos );
	return bodyStream;
    }
    private void parseStatusLine() {
	// scan status line (one line)
	while ( pos < end && buffer[pos] != '\n' && buffer[pos] != '\r' )
	    pos++;
	// With no line end in the buffered data, state stays 0 and scanning resumes after the next
	// read.
	if ( pos < end ) {
	    try { 
		httpConnection.parseStatusLine( new String( buffer, lineStart, pos - lineStart ) );
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    lineStart = pos;
	    skipLineEnd = true;
	    state = 1;
	}
    }
    private void parseHeaderLine() {
	// scan (and unfold) header line
	boolean beginLine = lineEndPending;
	lineEndPending = false;
	while ( pos < end ) {
	    byte b = buffer[pos];
	    // At a line start, a space or tab continues a folded header, an empty line ends the
	    // headers, and any other byte steps pos back onto the LF.
	    if ( beginLine ) {
		if ( b == ' ' || b == '\t' )
		    beginLine = false;
		else  {
		    if ( b == '\r' ) {
			pos++;
			continue;
		    } else if ( b == '\n' ) {
			pos += 1;
			state = 2;
		    } else
			pos--;
		    break;
		}
	    }
	    if ( b == '\n' )
		beginLine = true;
	    pos++;
	}
	// When data ends right after a LF, the line is held until the next byte shows whether it is
	// folded.
	if ( pos < end || state == 2 || !beginLine ) {
	    httpConnection.parseHeaderLine( new String( buffer, lineStart, pos - lineStart ) );
	    lineStart = pos;
	    // skip new line
	    if ( state == 2 )
		skipLineEnd = false;
	    else
		skipLineEnd = true;
	} else
	    lineEndPending = true;
    }
}
