/*
 * Turns networking exceptions into fixed negative error codes and sends unexpected ones to logging
 * and ExceptionRecorder. toErrorCode tests specific types first; only an IOException or
 * RuntimeException that matches none of them goes through reportException, which logs a one-line
 * summary built from the first stack frame and then records the ExceptionInfo under the given type
 * label.
 */
package com.briraren.apm.android.util;

import android.os.Build;

import com.briraren.apm.android.harvest.bean.ExceptionInfo;
import com.briraren.apm.android.harvest.bean.ExceptionRecorder;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * 异常消息收集工具
 * 
 */
public class ExceptionHelper {

  private static final Logger logger = LoggerFactory.getLogger();

  /**
   * 获取网络异常码
   * 
   * @param e
   * @return
   */
  public static int toErrorCode(Exception e) {
    // -1 is the result for anything without a specific code, including reported exceptions. Every
    // specific type is an IOException subclass, so all are tested before the generic IOException
    // branch; moving that branch up would report them instead of mapping them. Example: a
    // SocketTimeoutException gives -1001 and nothing is logged.
    int errorCode = -1;
    if (e instanceof UnknownHostException) {
      errorCode = -1006;
    } else if (e instanceof NoRouteToHostException) {
      errorCode = -1003;
    } else if (e instanceof PortUnreachableException) {
      errorCode = -1003;
    } else if (e instanceof SocketTimeoutException) {
      errorCode = -1001;
    } else if (e instanceof ConnectTimeoutException) {
      errorCode = -1001;
    } else if (e instanceof ConnectException) {
      errorCode = -1004;
    } else if (e instanceof MalformedURLException) {
      errorCode = -1000;
    } else if (e instanceof SSLException) {
      errorCode = -1200;
    } else if (e instanceof FileNotFoundException) {
      errorCode = -1100;
    } else if (e instanceof EOFException) {
      errorCode = -1021;
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && e instanceof ClientProtocolException) {
      errorCode = -1011;
    } else if (e instanceof IOException) {
      reportException(e, "IOException");
    } else if (e instanceof RuntimeException) {
      reportException(e, "RuntimeException");
    }

    return errorCode;
  }

  /**
   * 上报异常消息
   *
   * @param e
   */
  public static void reportException(Exception e, String type) {
    ExceptionInfo exceptionInfo = new ExceptionInfo(e);
    StackTraceElement traceFirst = exceptionInfo.getStackTrace()[0];
    
    logger.error(String.format(
            "ExceptionHelper: %s:%s(%s:%s) %s[%s] %s",
            exceptionInfo.getClassName(),
            exceptionInfo.getMethodName(),
            traceFirst.getFileName(),
            traceFirst.getLineNumber(),
            type,
            exceptionInfo.getExceptionName(),
            exceptionInfo.getMessage())
    );
    ExceptionRecorder.record(exceptionInfo, type);
  }
}
