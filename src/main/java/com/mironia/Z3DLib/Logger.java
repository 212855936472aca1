package com.mironia.Z3DLib;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Buffered logging facility. Buffers log messages and optionally
 * flushes to a remote server.
 */
public final class Logger {

  /**
   * Grows without bound for the life of the process; every log call appends and nothing clears it.
   */
  private static StringBuffer buffer = new StringBuffer();

  /** Hands a snapshot of the buffered log to a background task. */
  public final static void flushLog() {
    // A snapshot is taken so later appends do not affect the background send.
    String log = buffer.toString();

    NativeCallTask task = new NativeCallTask(log);
    Thread t = new Thread(task);
    t.start();
  }

  /** Logs a debug message from a Throwable with full stack trace. */
  public final static void debug(Throwable t) {
    String msg = stackTraceOf(t);
    Log.d("Z3DLib", msg);
    buffer.append("DEBUG: ").append(msg).append("\r\n");
  }

  /** Logs an error message. */
  public final static void error(String msg) {
    Log.e("Z3DLib", msg);
    buffer.append("ERROR: ").append(msg).append("\r\n");
  }

  /** Logs an error from a Throwable with full stack trace. */
  public final static void error(Throwable t) {
    String msg = stackTraceOf(t);
    Log.e("Z3DLib", msg);
    buffer.append("ERROR: ").append(msg).append("\r\n");
  }

  /** Posts the full buffered log to the remote server. */
  public final static void sendLog() {
    // Posts synchronously on the calling thread; the caller blocks until the request finishes or
    // fails.
    String data = buffer.toString();
    postLog(data);
  }

  /** Logs an info message. */
  public final static void info(String msg) {
    Log.i("Z3DLib", msg);
    buffer.append("INFO: ").append(msg).append("\r\n");
  }

  private final static String stackTraceOf(Throwable t) {
    StringWriter sb = new StringWriter();
    PrintWriter pw = new PrintWriter(sb);
    t.printStackTrace(pw);
    return sb.toString();
  }

  /** Logs a debug message. */
  public final static void debug(String msg) {
    Log.d("Z3DLib", msg);
    buffer.append("DEBUG: ").append(msg).append("\r\n");
  }

  /**
   * All failures are swallowed, so logging never throws back into the render loop.
   */
  static final void postLog(String data) {
    try {
      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost("http://log-server.example/logpost.php");

      List nvps = new ArrayList(2);
      nvps.add(new BasicNameValuePair("log", data));
      // The whole log goes as one form field, URL-encoded.
      httppost.setEntity(new UrlEncodedFormEntity(nvps));

      httpclient.execute(httppost);
    } catch(Exception e) {
    }
  }

}
