/*
 * Opens a two-way byte connection to a peer. It first tries an abstract-namespace local socket
 * called `name`, and if that connect fails it opens a TCP socket to serverAddr:port instead.
 * m_type records which of the two succeeded. The stream getters and close() all check m_type, so
 * they act only on that one socket. The constructor throws when neither socket could be opened, so
 * every instance that exists has had one of the two types set.
 */
package com.caltazo.can;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class HtcSocket{
    /**
     * An IOException from the TCP connect inside the catch is not caught here, so it leaves the
     * constructor directly instead of reaching the m_type check below.
     */
    public HtcSocket(InetAddress serverAddr, int port, String name) throws IOException {
        m_localsock = null;
        m_sock = null;
        m_localsock = new LocalSocket();
        if (m_localsock == null)
            Log.e("test24H"," HtcSocket  HtcSocket fail to new the LocalSocket");
        try{
            Log.d("test24H"," HtcSocket try to use LocalSocket first");
            // ABSTRACT means `name` is matched in the kernel's abstract namespace, not as a
            // filesystem path.
            m_localsock.connect(new LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT));
            m_type = TYPE_LOCALSOCKET;
        }catch(IOException e){
            Log.d("test24H"," HtcSocket use LocalSocket failed, try to use Socket");
            m_sock = new Socket (serverAddr, port);
            if(m_sock == null){
                Log.e("test24H"," HtcSocket fail to init the Socket");
            }else{
                m_type = TYPE_SOCKET;
            }
        }
        // m_type is still -1 only when neither branch assigned a type.
        if(m_type==-1) {
            throw new IOException("cannot open any socket");
        }
    }

    /**
     * Returns the stream of the socket that m_type names. It returns null when m_type matches
     * neither constant or when that socket's field is null.
     */
    public InputStream getInputStream() throws IOException {
        if(m_type==TYPE_SOCKET){
            if(m_sock!=null) return m_sock.getInputStream();
        }else if(m_type==TYPE_LOCALSOCKET){
            if(m_localsock!=null) return m_localsock.getInputStream();
        }
        return null;
    }

    public OutputStream getOutputStream() throws IOException {
        if(m_type==TYPE_SOCKET){
            if(m_sock!=null) return m_sock.getOutputStream();
        }else if(m_type==TYPE_LOCALSOCKET){
            if(m_localsock!=null) return m_localsock.getOutputStream();
        }
        return null;
    }

    /**
     * Closes only the socket selected by m_type. An unknown type does nothing.
     */
    public void close() throws IOException {
        if(m_type==TYPE_SOCKET){
            if(m_sock!=null) m_sock.close();
        }else if(m_type==TYPE_LOCALSOCKET){
            if(m_localsock!=null) m_localsock.close();
        }
    }

    /**
     * Accepts only the two type constants and ignores any other value, so m_type can never go back
     * to -1. Switching type does not open the other socket, so afterwards the getters return null
     * if that socket's field is null.
     */
    public void setType(int type){
        if(type==TYPE_SOCKET || type==TYPE_LOCALSOCKET)
            m_type=type;
    }

    public int getType(){
        return m_type;
    }

    public void showType(){
        if(m_type==TYPE_SOCKET){
            Log.d("test24H"," HtcSocket now use socket");
        }else if(m_type==TYPE_LOCALSOCKET){
            Log.d("test24H"," HtcSocket now use local socket");
        }else{
            Log.e("test24H"," HtcSocket socket type is not specified");
        }
    }

    /**
     * Type codes stored in m_type. -1 in m_type means no socket was chosen.
     */
    private final int TYPE_SOCKET=1;
    private final int TYPE_LOCALSOCKET=2;
    private int m_type=-1;
    private Socket m_sock;
    private LocalSocket m_localsock;
}
