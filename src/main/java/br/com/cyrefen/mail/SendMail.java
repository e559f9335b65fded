/*
 * Sends e-mail over SMTP using JavaMail on a background AsyncTask. createSession stores the server
 * settings and builds a Session from them; it must be called before sendMail, otherwise the
 * session is null. Each sendMail call starts a new SendMailExecute task, which builds an HTML
 * multipart message with optional file attachments and sends it. When the task finishes it passes
 * either a success text or the error text to the subclass's msgFinalize, then reports the outcome
 * to the optional OnFinishProcess callback.
 */
package br.com.cyrefen.mail;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.cyrefen.sistema.ConfiguracoesSistemaActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Subclasses must implement msgFinalize to show or handle the final status text.
 */
public abstract class SendMail {
	public static final String TAG = "SendMail";
	/**
	 * The setters change these fields but do not rebuild the session. The Authenticator, however,
	 * reads idusuario and idsenha each time it authenticates, so those two take effect without a
	 * rebuild.
	 */
	private String idservidor;
	private int porta;
	private int autenticacao;
	private String idusuario;
	private String idsenha;
	private int cryptografia;
	private int protocolo;
	private Session session = null;
	private OnFinishProcess onFinishProcess;

	/**
	 * Encryption codes: 1 none, 2 SSL, 3 STARTTLS. Any other value is treated as none.
	 */
	public static final int FGCRIPTOGRAFIA_NENHUMA = 1;
	public static final int FGCRIPTOGRAFIA_SSL = 2;
	public static final int FGCRIPTOGRAFIA_TLS = 3;
	/**
	 * Only FGREQUERAUT_SIM turns on SMTP authentication; any other value sends
	 * mail.smtp.auth=false.
	 */
	public static final int FGREQUERAUT_SIM = 1;
	public static final int FGREQUERAUT_NAO = 2;
	/**
	 * Transport protocol codes: 2 selects "smtps", and every other value selects "smtp".
	 */
	public static final int FGPROTOCOLSAIDA_SMTP = 1;
	public static final int FGPROTOCOLSAIDA_SMTPS = 2;

	private Context context;

	public SendMail(Context context) {
		super();
		this.context = context;
	}

	public void setOnFinishProcess(OnFinishProcess onFinishProcess) {
		this.onFinishProcess = onFinishProcess;
	}

	public String getIdservidor() {
		return idservidor;
	}

	public void setIdservidor(String idservidor) {
		this.idservidor = idservidor;
	}

	public int getPorta() {
		return porta;
	}

	public void setPorta(int porta) {
		this.porta = porta;
	}

	public int getAutenticacao() {
		return autenticacao;
	}

	public void setAutenticacao(int autenticacao) {
		this.autenticacao = autenticacao;
	}

	public String getIdusuario() {
		return idusuario;
	}

	public void setIdusuario(String idusuario) {
		this.idusuario = idusuario;
	}

	public String getIdsenha() {
		return idsenha;
	}

	public void setIdsenha(String idsenha) {
		this.idsenha = idsenha;
	}

	public int getCryptografia() {
		return cryptografia;
	}

	public void setCryptografia(int cryptografia) {
		this.cryptografia = cryptografia;
	}

	public int getProtocolo() {
		return protocolo;
	}

	public void setProtocolo(int protocolo) {
		this.protocolo = protocolo;
	}

	public void createSession(String idservidor, int porta, int autenticacao,
			String idusuario, String idsenha, int cryptografia, int protocolo) {
		this.idservidor = idservidor;
		this.porta = porta;
		this.autenticacao = autenticacao;
		this.idusuario = idusuario;
		this.idsenha = idsenha;
		this.cryptografia = cryptografia;
		this.protocolo = protocolo;
		createSession();
	}

	private void createSession() {
		// Get the Session object.
		Properties props = new Properties();
		props.put("mail.smtp.host", idservidor);
		// JavaMail properties are strings, so the port is converted. For example, 587 becomes
		// "587".
		props.put("mail.smtp.port", String.valueOf(porta));
		props.put("mail.smtp.auth", (autenticacao == FGREQUERAUT_SIM) ? "true" : "false");

		switch (cryptografia) {
		case FGCRIPTOGRAFIA_NENHUMA:
			props.put("mail.smtp.ssl.enable", "false");
			props.put("mail.smtp.starttls.enable", "false");
			break;
		case FGCRIPTOGRAFIA_SSL: // SSL
			props.put("mail.smtp.ssl.enable", "true");
			props.put("mail.smtp.starttls.enable", "false");
			break;
		case FGCRIPTOGRAFIA_TLS: // TLS
			props.put("mail.smtp.ssl.enable", "false");
			props.put("mail.smtp.starttls.enable", "true");
			break;
		default:
			props.put("mail.smtp.ssl.enable", "false");
			props.put("mail.smtp.starttls.enable", "false");
			break;
		}

		switch (protocolo) {
		case FGPROTOCOLSAIDA_SMTP:
			props.put("mail.transport.protocol", "smtp");
			break;
		case FGPROTOCOLSAIDA_SMTPS:
			props.put("mail.transport.protocol", "smtps");
			break;
		default:
			props.put("mail.transport.protocol", "smtp");
			break;
		}

		// Configurando a Autenticação pelo Usuario e Senha
		session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(idusuario,idsenha);
			}
		});

	}

	public synchronized void sendMail(final String from, final String para,
			final String titulo, final String texto) {
		// synchronized only covers starting the task. The send itself runs on the AsyncTask's
		// background thread.
		new SendMailExecute().execute(from, para, titulo, texto);
	}

	public synchronized void sendMail(final String from, final String para,
			final String titulo, final String texto, ArrayList<File> anexos) {
		new SendMailExecute().execute(from, para, titulo, texto, anexos);
	}

	/**
	 * success and msgfimExecucao start as the success values and are overwritten only when sending
	 * throws.
	 */
	public class SendMailExecute extends AsyncTask<Object, Void, SendMail> {

		private String msgfimExecucao = "E-mail enviado com sucesso!";
		private boolean success = true;

		@Override
		protected void onPostExecute(SendMail sendmail) {
			// onPostExecute runs on the UI thread, so msgFinalize can update views.
			msgFinalize(msgfimExecucao);
			// call back
			if (onFinishProcess != null)
				onFinishProcess.success(success);
		}

		@Override
		protected SendMail doInBackground(Object... params) {
			// Parameters are positional: sender, recipients, subject, HTML body, and an optional
			// ArrayList<File> of attachments in the fifth slot.
			String remetente = (String) params[0];
			String destinatario = (String) params[1];
			String titulo = (String) params[2];
			String texto = (String) params[3];
			ArrayList<File> anexos = null;
			if (params.length > 4)
				anexos = (ArrayList<File>) params[4];
			success = sendMailSemAsyncTask(remetente, destinatario,
					titulo, texto, anexos);

			return null;
		}

		private boolean sendMailSemAsyncTask(String remetente,
				String destinatario, String titulo, String texto,
				ArrayList<File> anexos) {
			boolean sucessoEnvio = false;
			try {
				// A null sender falls back to the login user name.
				if (remetente == null)
					remetente = idusuario;
				// Create a default MimeMessage object.
				Message message = new MimeMessage(session);

				// Set From: header field of the header.
				message.setFrom(new InternetAddress(remetente));

				// Set To: header field of the header.
				message.setRecipients(Message.RecipientType.TO,
						InternetAddress.parse(destinatario));

				message.setHeader("Content-Type", "text/html");

				// Set Subject: header field
				message.setSubject(titulo);

				// HTML body with the system version appended
				BodyPart messageBodyPart = new MimeBodyPart();
				// The HTML body gets three line breaks and a version line appended, with the
				// version taken from ConfiguracoesSistemaActivity.
				String corpo = texto + "<br></br><br></br><br></br>Commerce Mobile versão " + ConfiguracoesSistemaActivity.getSystemVersion(context);
				messageBodyPart.setContent(corpo, "text/html; charset=UTF-8");
				
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);
				// Each attachment becomes its own body part named after the file. A null or empty
				// list gives a message with only the text part.
				if (anexos != null && !anexos.isEmpty()) {
					int count = anexos.size();
					File file;
					for (int i = 0; i < count; i++) {
						file = anexos.get(i);
						messageBodyPart = new MimeBodyPart();
						FileDataSource source = new FileDataSource(file);
						messageBodyPart.setDataHandler(new DataHandler(source));
						messageBodyPart.setFileName(source.getName());
						multipart.addBodyPart(messageBodyPart);
					}
				}

				message.setContent(multipart);

				// Transport.send uses the message's session and throws on any failure, which skips
				// the success flag below.
				Transport.send(message);

				sucessoEnvio = true;

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(),e);
				String erro = e.toString();
				msgfimExecucao = erro;
				// The exception text becomes the user message, with a fixed hint used instead when
				// that text is null or blank.
				if (erro == null || "".equals(erro.trim()))
					msgfimExecucao = "Não foi possível enviar o e-mail, por favor revise suas configurações de e-mail.";
			}
			return sucessoEnvio;
		}
	}

	/**
	 * Receives the success text or the error text once sending has ended.
	 */
	public abstract void msgFinalize(String msgfimExecucao);

	/**
	 * Optional listener that gets true only when Transport.send returned without throwing.
	 */
	public interface OnFinishProcess {
		public void success(boolean success);
	}

}
