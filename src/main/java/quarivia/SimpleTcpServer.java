package quarivia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import srtp.SrtpTransport;

/**
 * Accepts one TCP client at a time on its own thread. Text from the client is grouped into blocks
 * ended by an empty line, and each block is passed to SimpleTcpHandler.
 */
public class SimpleTcpServer  extends Thread  {
    ConfigStore logger = null;
    SrtpTransport transport = null;

    ServerSocket serverSocket = null;
    Socket clientSocket = null;
    PrintWriter writer = null;
    BufferedReader reader = null;
    SimpleTcpHandler handler = null;
    int port = 0;
    volatile boolean stopped = false;

    public static final int LOG_EVENT = 5;
    public static final int LOG_ERROR = 4;
    int logLevel = LOG_EVENT;

    public SimpleTcpServer(ConfigStore theLogger, SrtpTransport theTransport)  {
        logger = theLogger;
        transport = theTransport;
    } // constructor

    /**
     * Binds the first free port among minPort, minPort+2 and so on up to minPort+58, which is 30
     * tries; with 5000 that means 5000 to 5058. It then starts the accept thread and returns the
     * port, or 0 when nothing could be bound. With port 0 the thread ends at once and closes. A
     * Thread can be started only once: a second call returns 0 and leaves the running server as it
     * is. The ports are bound on the address the API server's listeners take.
     */
    public int listen(int minPort)  {
        try  {
            if (isAlive())  {
                return 0;
            }
            port = 0;
            InetAddress address = WpApiServer.listenAddress(logger);
            // try every second port in the range until one can be bound
            for (int i = minPort; i < (minPort + 60); i = i + 2)  {
                try  {
                    serverSocket = new ServerSocket(i, 50, address);
                    port = i;
                    logger.putToLog(LOG_EVENT, "EVENT,simpletcp listen on " + ConfigStore.intToString(port));
                    break;
                } catch(Throwable e)  {
                    logger.logException(LOG_ERROR, "(SimpleTCP) listen", e);
                }
            } // i

            stopped = false;
            start();

            return port;
        } catch(Throwable e)  {
            logger.logException(LOG_ERROR, "(SimpleTCP) init", e);
            close();
            return 0;
        }
    } // listen

    /**
     * Only sets flags. The accept thread sees them after a blocking accept or readLine returns,
     * then leaves its loop and calls close().
     */
    public void requestStop()  {
        stopped = true;
        port = 0;
    } // requestStop

    /**
     * Each resource is closed in its own try so one failure does not leave the others open.
     * Resetting port to 0 makes send write nothing and stops the accept loop.
     */
    public void close()  {
        logger.putToLog(LOG_EVENT, "EVENT,simpletcp close");
        try  {
            if (writer != null)  {
                try  {
                    writer.close();
                } catch (Throwable t0) {}
            } // writer

            if (reader != null)  {
                try  {
                    reader.close();
                } catch (Throwable t0) {}
            } // reader

            if (clientSocket != null)  {
                try  {
                    clientSocket.close();
                } catch (Throwable t0) {}
            } // clientSocket

            if (serverSocket != null)  {
                try  {
                    serverSocket.close();
                } catch (Throwable t0) {}
            } // serverSocket
        } catch(Throwable t)  {}

        try  {
            writer = null;
            reader = null;
            clientSocket = null;
            serverSocket = null;
            port = 0;
        } catch(Throwable t)  {}
    } // close

    public boolean send(String msg)  {
        try  {
            // Nothing is written unless a port is bound and a client has connected.
            if (port < 1)  {
                return false;
            }

            if (writer == null)  {
                return false;
            }

            writer.write(msg);
            writer.flush();
            return true;
        } catch(Throwable e)  {
            logger.logException(LOG_ERROR, "(SimpleTCP) send", e);
        }

        return false;
    } // send

    @Override
    public void run()  {
        try  {
            if (stopped)  {
                return;
            }

            logger.trace("tcp333");
            Environment.initThread();

            while(true)  {
                try  {
                    if (stopped)  {
                        break;
                    }

                    if (port < 1)  {
                        break;
                    }

                    // Blocks until a client connects. Each connection is read to its end before
                    // the next accept, and closed then.
                    if (clientSocket != null)  {
                        clientSocket.close();
                    }
                    clientSocket = serverSocket.accept();
                    if (clientSocket == null)  {
                        ConfigStore.sleepMillis(1000);
                        continue;
                    }

                    // These fields are replaced for every connection, so send always targets the
                    // latest client.
                    writer = new PrintWriter(clientSocket.getOutputStream(), true);
                    reader = new BufferedReader(
                            new InputStreamReader(clientSocket.getInputStream()));

                    if (writer == null || reader == null)  {
                        ConfigStore.sleepMillis(1000);
                        continue;
                    }

                    if (handler != null)  {
                        handler.api.otherSite = false;
                    }
                    logger.putToLog(LOG_EVENT, "EVENT,simpletcp client connected from " + clientSocket.getRemoteSocketAddress().toString());

                    String s;
                    String block = "";
                    // lines are collected until an empty line, then handed to the handler
                    while ((s = reader.readLine()) != null)  {
                        if (s.isEmpty())  {
                            // The handler is created on the first empty line and then kept for
                            // later blocks and later clients.
                            if (handler == null)  {
                                handler = new SimpleTcpHandler(logger , null);
                            }
                            handler.handle(this, block);
                            block = "";
                        } else {
                            block = block + s + "\r\n";
                        }

                        if (stopped)  {
                            break;
                        }
                    } // while
                } catch (Throwable t2)  {
                    // An error on one connection is logged, and the loop goes back to accept the
                    // next client.
                    logger.logException(LOG_ERROR, "(SimpleTCP) runInner", t2);
                }
            }

        } catch(Throwable t)  {
            logger.logException(LOG_ERROR, "(SimpleTCP) runExtern", t);
        }

        // Runs on every exit from the thread, including when no port was bound.
        close();
    } // run
} // class
