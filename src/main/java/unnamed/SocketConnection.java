package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SocketConnection extends Transport
{
    private StreamConnection connection = null;
    
    public SocketConnection(String url_, int port_) throws IOException
    {
        super(url_);
        StringBuffer buffer = new StringBuffer("socket://");
        buffer.append(url_);
        buffer.append(":");
        buffer.append(port_);
        // The connection is opened during construction, so a failed connection throws IOException
        // and no instance is created without one.
        connection = (StreamConnection) Connector.open(buffer.toString());
    }
    
    public InputStream openInputStream() throws IOException
    {
        return connection.openInputStream();
    }
    
    public OutputStream openOutputStream() throws IOException
    {
        return connection.openOutputStream();
    }
    
    public void close() throws IOException
    {
        connection.close();
    }
}
