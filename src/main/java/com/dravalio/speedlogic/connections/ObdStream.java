/*
 * Wraps a Bluetooth or TCP socket as a text command channel to an OBD adapter. write sends one
 * command ended by a carriage return, then blocks in read until the adapter's prompt and stores
 * the cleaned reply in out for getAnswer and getLowCaseAnswer. Each write replaces the previous
 * reply, so callers read the answer right after the write that produced it. checkErrors gates
 * every write, so a stream whose socket or I/O streams could not be opened refuses them all.
 */
package com.dravalio.speedlogic.connections;

import android.bluetooth.BluetoothSocket;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Preferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Locale;

class ObdStream
{
    private BluetoothSocket    bluetoothSocket;
    private Socket             tcpSocket;
    private BufferedInputStream inputStream;
    private DataOutputStream   outputStream;
    private int                source;
    /**
     * Last reply with whitespace and progress text removed; empty before the first successful
     * read.
     */
    private String             out;

    ObdStream (final BluetoothSocket bluetoothSocket)
    {
        // Fields are cleared first so that, if opening the socket streams fails, reset leaves the
        // socket null and checkErrors reports the stream as unusable.
        reset ();

        this.bluetoothSocket = bluetoothSocket;
        source = Preferences.CONNECTION_BLUETOOTH_OBD;

        if (bluetoothSocket != null)
        {
            try
            {
                inputStream = new BufferedInputStream (bluetoothSocket.getInputStream ());
                outputStream = new DataOutputStream (
                    new BufferedOutputStream (bluetoothSocket.getOutputStream ()));
            } catch (final Exception e)
            {
                reset ();
            }
        }
    }

    ObdStream (final Socket tcpSocket)
    {
        reset ();

        this.tcpSocket = tcpSocket;
        source = Preferences.CONNECTION_WIFI_OBD;

        if (tcpSocket != null)
        {
            try
            {
                inputStream = new BufferedInputStream (tcpSocket.getInputStream ());
                outputStream = new DataOutputStream (
                    new BufferedOutputStream (tcpSocket.getOutputStream ()));
            } catch (final Exception e)
            {
                reset ();
            }
        }
    }

    /**
     * Returns true when the stream cannot be used: missing I/O streams, a missing socket for the
     * current source, or a socket that is not connected. An exception while checking also counts
     * as an error.
     */
    private boolean checkErrors ()
    {
        try
        {
            if (inputStream == null || outputStream == null)
            {
                return true;
            }

            if (source == Preferences.CONNECTION_WIFI_OBD)
            {
                if (tcpSocket == null || !tcpSocket.isConnected ())
                {
                    return true;
                }
            }
            else if (source == Preferences.CONNECTION_BLUETOOTH_OBD)
            {
                if (bluetoothSocket == null)
                {
                    return true;
                }
                else if (!bluetoothSocket.isConnected ())
                {
                    return true;
                }
            }
        } catch (final Exception e)
        {
            return true;
        }

        return false;
    }

    /**
     * Reads until the adapter's prompt or end of stream, keeping everything before the prompt.
     */
    private boolean read ()
    {
        try
        {
            if (checkErrors ())
            {
                return false;
            }

            char chr, pre = 0;

            final StringBuilder b = new StringBuilder ();
            int c;

            while ((c = inputStream.read ()) > -1)
            {
                chr = (char) c;

                // A prompt ends the reply only when something other than a prompt came before it,
                // so a leading or repeated prompt is skipped; the bytes '>', 'O', 'K', CR, '>'
                // stop at the second prompt with OK and CR collected.
                if (chr == '>' && pre != 0 && pre != chr)
                {
                    break;
                }

                if (chr != '>')
                {
                    b.append (chr);
                }

                pre = chr;
            }

            out = b.toString ();
            // Removing all whitespace first turns "41 0D 00" with its CR into 410D00; the next
            // patterns then drop the adapter's search and bus-init notices and runs of two or more
            // dots.
            out = out.replaceAll ("(\\r|\\n|\\s+)", "");
            out = out.replaceAll ("SEARCHING", "");
            out = out.replaceAll ("(BUS INIT)|(BUSINIT)|(\\.{2,})", "");
            out = out.trim ();

            return true;

        } catch (final Exception e)
        {
            return false;
        }
    }

    private void reset ()
    {
        inputStream = null;
        outputStream = null;
        tcpSocket = null;
        bluetoothSocket = null;
        out = "";
    }

    void closeSockets ()
    {
        try
        {
            if (tcpSocket != null)
            {
                tcpSocket.close ();

                tcpSocket = null;
            }

            if (bluetoothSocket != null)
            {
                bluetoothSocket.close ();

                bluetoothSocket = null;
            }
        } catch (final Exception e)
        {
            App.e (e);
        }
    }

    String getAnswer ()
    {
        if (out == null)
        {
            return "";
        }

        return out;
    }

    /**
     * Locale.US keeps lowercasing independent of the device language, so replies compare the same
     * everywhere.
     */
    String getLowCaseAnswer ()
    {
        if (out == null)
        {
            return "";
        }

        return out.toLowerCase (Locale.US);
    }

    boolean write (final String command)
    {
        try
        {
            if (checkErrors ())
            {
                return false;
            }

            // Commands end with a carriage return; flush pushes the buffered bytes out before
            // waiting for the answer.
            outputStream.write (command.concat ("\r").getBytes ("UTF-8"));
            outputStream.flush ();

            // The result of write is the result of reading the reply, so false means either the
            // send or the read failed.
            return read ();
        } catch (final Exception e)
        {
            return false;
        }
    }
}
