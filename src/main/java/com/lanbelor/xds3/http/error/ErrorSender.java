/*
 * Emails an error report with a body holding the servlet version string. It attaches each named
 * buffer file plus the configuration file, then sends the message on a new thread.
 * sendNotification returns before delivery and throws no exception; setup and send failures are
 * both logged at debug level. The inner ByteArrayDataSource serves an in-memory byte buffer as a
 * mail data source.
 */
package com.lanbelor.xds3.http.error;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ErrorSender
{
	private static final SysOut	log	= SysOut.getInstance("XDS3");

	public void sendNotification(String mailSrv, String mailSrvUser, String mailSrvPwd, String fromMail, String toMail, String subject, String excbufFname, String headerbufFname, String reqbufFname, String respbufFname, String ServletVersion)
	{
		try
		{
			File excbuf = (excbufFname == null) ? null : new File(excbufFname);
			File headerbuf = (headerbufFname == null) ? null : new File(headerbufFname);
			File reqbuf = (reqbufFname == null) ? null : new File(reqbufFname);
			File respbuf = (respbufFname == null) ? null : new File(respbufFname);
			// The config file location comes from ConfigWriter; when present, the file is attached
			// under the name info.
			File cfgbuf = (ConfigWriter.getConfigLocation() == null) ? null : new File(ConfigWriter.getConfigLocation());

			Properties props = new Properties();
			props.put("mail.host", mailSrv);

			// Added only when longer than one character, as the SMTP user and, with a password, SMTP authentication.
			if (mailSrvUser != null && mailSrvUser.length() > 1)
				props.put("mail.smtp.user", mailSrvUser);

			// This only turns authentication on; the credentials come from the Authenticator
			// below.
			if (mailSrvPwd != null && mailSrvPwd.length() > 1)
				props.put("mail.smtp.auth", "true");

			// The Session is built per call, and the Authenticator hands out the user and password
			// passed to this method when authentication is needed.
			Session mailConnection = Session.getInstance(props, new Authenticator()
			{
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(mailSrvUser, mailSrvPwd);
				}
			});
			Message msg = new MimeMessage(mailConnection);

			// A malformed address throws here, so the outer catch logs it and no mail is sent.
			Address toa = new InternetAddress(toMail);
			Address froma = new InternetAddress(fromMail);
			msg.setFrom(froma);
			msg.setRecipient(Message.RecipientType.TO, toa);
			msg.setSubject(subject);
			Multipart mp = new MimeMultipart();

			// Create the message body.
			MimeBodyPart bodypart = new MimeBodyPart();
			bodypart.setHeader("Content-Type", "text/plain");
			// The body is a tab, the version string, a blank line, then a space.
			bodypart.setText("\t" + ServletVersion + "\n\n ");
			mp.addBodyPart(bodypart);

			// Create the attachment(s).

			if (excbuf != null)
			{
				String name = excbufFname.substring(excbufFname.lastIndexOf(File.separatorChar) + 1);

				bodypart = new MimeBodyPart();
				// The headers are set after attachFile, so they replace the disposition it sets
				// and fix the type as text/plain.
				bodypart.attachFile(excbuf);
				bodypart.setHeader("Content-Type", "text/plain");
				bodypart.setHeader("Content-Disposition", "attachment; filename=" + name);
				mp.addBodyPart(bodypart);
			}
			if (headerbuf != null)
			{
				String name = headerbufFname.substring(headerbufFname.lastIndexOf(File.separatorChar) + 1);

				bodypart = new MimeBodyPart();
				bodypart.attachFile(headerbuf);
				bodypart.setHeader("Content-Type", "text/plain");
				bodypart.setHeader("Content-Disposition", "attachment; filename=" + name);
				mp.addBodyPart(bodypart);
			}
			if (reqbuf != null)
			{
				String name = reqbufFname.substring(reqbufFname.lastIndexOf(File.separatorChar) + 1);

				bodypart = new MimeBodyPart();
				bodypart.attachFile(reqbuf);
				bodypart.setHeader("Content-Type", "text/plain");
				bodypart.setHeader("Content-Disposition", "attachment; filename=" + name);
				mp.addBodyPart(bodypart);
			}

			if (respbuf != null)
			{
				String name = respbufFname.substring(respbufFname.lastIndexOf(File.separatorChar) + 1);

				bodypart = new MimeBodyPart();
				bodypart.attachFile(respbuf);
				bodypart.setHeader("Content-Type", "text/plain");
				bodypart.setHeader("Content-Disposition", "attachment; filename=" + name);
				mp.addBodyPart(bodypart);
			}

			if (cfgbuf != null)
			{
				// The config attachment gets the fixed name info instead of its file name.
				String name = "info";
				bodypart = new MimeBodyPart();
				bodypart.attachFile(cfgbuf);
				bodypart.setHeader("Content-Type", "text/plain");
				bodypart.setHeader("Content-Disposition", "attachment; filename=" + name);
				mp.addBodyPart(bodypart);
			}

			msg.setContent(mp);

			Runnable r = new Runnable()
			{
				public void run()
				{
					try
					{
						// Transport.send takes the server and credentials from msg's Session; a
						// failure here happens after the method has returned and is only logged.
						Transport.send(msg);
					}
					catch (Exception e)
					{
						log.debug(e);
					}
				}
			};
			// The thread is started and not joined, so the caller does not wait for the SMTP
			// exchange.
			Thread t = new Thread(r);
			t.start();
		}
		catch (Exception e)
		{
			log.debug(e);
		}
	}

	/**
	 * Adapts a ByteArrayOutputStream to DataSource: writes through getOutputStream land in the
	 * same buffer, and each getInputStream reads a copy of the bytes written so far.
	 */
	private class ByteArrayDataSource implements DataSource
	{
		private ByteArrayOutputStream	bufOut	= null;
		private String					name	= "";
		private String					contentType = "";

		public ByteArrayDataSource(ByteArrayOutputStream bufOut, String name, String contentType)
		{
			this.bufOut = bufOut;
			this.name = name;
			this.contentType = contentType;
		}

		public String getContentType()
		{
			return contentType;
		}

		public InputStream getInputStream() throws IOException
		{
			return new ByteArrayInputStream(bufOut.toByteArray());
		}

		public String getName()
		{
			return name;
		}

		public OutputStream getOutputStream() throws IOException
		{
			return bufOut;
		}
	}
}
