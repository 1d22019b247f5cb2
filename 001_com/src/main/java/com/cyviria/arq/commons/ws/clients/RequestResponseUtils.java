package com.cyviria.arq.commons.ws.clients;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that log JAXB requests and responses and SOAP faults, each tagged with the
 * calling client class and line.
 */
public class RequestResponseUtils {

  private static final Logger logger = LoggerFactory.getLogger(RequestResponseUtils.class);

  /**
   * Converts a JAXB object to String
   *
   * @param jaxbObject The JAXB object to convert.
   * @return The XML of the object, or an empty string if it is null or can't
   *         be marshalled.
   */
  private static String jaxbToString(Object jaxbObject) {
    if (jaxbObject != null) {
      try {
        // A JAXBContext is built on every call for the runtime class. An object JAXB cannot
        // marshal is logged and yields "" instead of an exception.
        JAXBContext context = JAXBContext.newInstance(jaxbObject.getClass());
        Marshaller marshaller = context.createMarshaller();
        // As a fragment the output has no XML declaration, so it can sit inside the log text.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter writer = new StringWriter();
        marshaller.marshal(jaxbObject, writer);

        return writer.toString();
      }
      catch (JAXBException e) {
        logger.error("Can't marshal an object of type " + jaxbObject.getClass().getName() + ".", e);
        return "";
      }
    }

    return "";
  }

  /**
   * Identify the originator of the log trace.
   *
   * @return The name of the class that originates the request.
   */
  private static final String getCallerMark() {
    // Find in the stack the real originator of the task: Obtaining the element
    // before this method.
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

    // Index 3 skips getStackTrace, getCallerMark and the log method that called it. The first
    // frame whose class ends in "Client" wins. For example, frame com.cyviria.x.UserClient at line
    // 42 gives "[com.cyviria.x.UserClient:42]".
    for (int i = 3; i < stackTraceElements.length; i++) {
      StackTraceElement stackTraceElement = stackTraceElements[i];

      // Check if the invoker is a Client
      String callerClassName = stackTraceElement.getClassName();
      if (callerClassName.endsWith("Client")) {
        StringBuilder out = new StringBuilder();
        out.append("[").append(callerClassName).append(":").append(stackTraceElement.getLineNumber()).append("]");

        return out.toString();
      }
      else if (!callerClassName.startsWith("com.cyviria")) {
        break;
      }
    }

    // Apparently the invocation did not come from a "Client", so return without
    // any tag.
    return "";
  }

  /**
   * Prepare a request of a service to be logged.
   *
   * @param rq The JAXB object of the request. Null values are also allowed.
   */
  public static final void logRequest(Object rq) {
    logger.info(new StringBuilder().append(getCallerMark()).append("\nService Request:\n").append(jaxbToString(rq))
        .append("\n").toString());
  }

  /**
   * Prepare a request of a service to be logged.
   *
   * @param rq The JAXB object of the request. Null values are also allowed.
   * @param logger a custom logger.
   */
  public static final void logRequest(Logger logger, Object rq) {
    // Marshalling and the stack walk happen only when debug is on. The variants without a logger
    // always do both, at info level.
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append(getCallerMark()).append("\nService Request:\n").append(jaxbToString(rq))
          .append("\n").toString());
    }
  }

  /**
   * Prepare a response of a service to be logged.
   *
   * @param rs The JAXB object of the response. Null values are also allowed.
   */
  public static final void logResponse(Object rs) {
    logger.info(new StringBuilder().append(getCallerMark()).append("\nService Response:\n").append(jaxbToString(rs))
        .append("\n").toString());
  }

  /**
   * Prepare a response of a service to be logged.
   *
   * @param rs The JAXB object of the response. Null values are also allowed.
   * @param logger a custom logger.
   */
  public static final void logResponse(Logger logger, Object rs) {
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append(getCallerMark()).append("\nService Response:\n").append(jaxbToString(rs))
          .append("\n").toString());
    }
  }


  /**
   * Convert an SOAP Fault into a String
   *
   * @param soapFault The SOAP fault to analyze.
   * @return The string with the SOAP Fault.
   */
  private static final String soapFaultToString(SOAPFault soapFault) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StreamResult result = new StreamResult(new StringWriter());
      DOMSource source = new DOMSource(soapFault);
      transformer.transform(source, result);
      return result.getWriter().toString();
    }
    catch (TransformerException e) {
      // A transform failure yields "" and is not logged.
      return "";
    }
  }

  /**
   * Provide a mechanism to trace the SOAP Fault produced by the services.
   *
   * @param soapFault The SOAP Fault returned by the WebService.
   */
  public static final void logSoapFail(SOAPFault soapFault) {
    logger.error(new StringBuilder().append(getCallerMark()).append("\nSOAP Fault:\n").append(soapFaultToString(soapFault))
        .append("\n").toString());
  }

  /**
   * Obtain a valid WebServiceException with the SOAP message produced by the
   * WS.
   *
   * @param soapFaultException the generated SOAP Fault.
   * @return the Exception using the SOAP Fault as cause.
   */
  public static final WebServiceException getDetailedCauseFromSoapFault(SOAPFaultException soapFaultException) {
    // Obtain the SOAP Fault from the Exception
    SOAPFault soapFault = soapFaultException.getFault();

    // Build the new message of the exception.
    StringBuilder msg = new StringBuilder();

    // Add the Fault String (The message received from the service)
    msg.append(soapFault.getFaultString()).append("\n");

    // Append the complete SOAP Fault.
    msg.append(soapFaultToString(soapFault));

    // Generate the WebService exception
    WebServiceException out = new WebServiceException(msg.toString());
    // The trace of the new exception keeps only the com.cyviria frames of the SOAP fault exception.
    // The fault string and the full fault go in its message.
    out.setStackTrace(minimizeStacktrace(soapFaultException));

    return out;
  }

  /**
   * Carve the stack-trace to obtain just the latam classes o methods.
   *
   * @param exception the exception with the stacktrace to remove.
   * @return The new Stack-trace minimized.
   */
  private static final StackTraceElement[] minimizeStacktrace(Exception exception) {
    StackTraceElement[] source = exception.getStackTrace();
    List<StackTraceElement> out = new ArrayList<StackTraceElement>();

    for (StackTraceElement element : source) {
      // Frames from every other package are dropped. If no com.cyviria frame is present, the result
      // is an empty array.
      if (element.getClassName().startsWith("com.cyviria")) {
        out.add(element);
      }
    }

    return out.toArray(new StackTraceElement[0]);
  }
}
