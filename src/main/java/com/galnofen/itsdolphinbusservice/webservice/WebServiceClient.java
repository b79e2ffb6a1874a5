/*
 * Sends a SOAP request as an HTTP POST, reads the whole reply into a string, and turns reply text
 * into a DOM Document. Callers pass the text from callService to parseXml. Neither method throws:
 * any failed call becomes an empty string, and parseXml turns unparseable text, including that
 * empty string, into null. A failed call therefore reaches the parsing step as a null Document.
 * The address comes from the shared static serviceUrl, which is read again on every call.
 */
package com.galnofen.itsdolphinbusservice.webservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Posts SOAP requests built by RequestBuilder to the bus company's service and parses replies.
 */
public class WebServiceClient {

	/** The service address; the system property "service.url" overrides the default. */
	public static String serviceUrl = System.getProperty("service.url",
			"http://localhost:8085/Service.asmx");

	/**
	 * Posts body as the SOAP call method and returns the reply text, or "" when the call fails
	 * in any way.
	 */
	public String callService(String method, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
			// Both limits are 15 seconds, so a silent server ends in an exception and an empty
			// reply instead of a hung caller.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "http://tempuri.org/" + method);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// HttpURLConnection throws here for an error status such as a SOAP fault, so those
			// replies also come back as "".
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// The reply is gathered as raw 4096-byte chunks and decoded once at the end, so a
			// UTF-8 character split across two chunks stays intact.
			while ((read = in.read(buffer)) != -1) {
				reply.write(buffer, 0, read);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			// Runs on both success and failure, so every path drops the connection.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Parses xml into a Document, or returns null when it cannot be parsed. */
	public Document parseXml(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}
}
