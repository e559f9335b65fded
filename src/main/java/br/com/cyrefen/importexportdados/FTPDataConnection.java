package br.com.cyrefen.importexportdados;

import android.util.Log;

import br.com.cyrefen.sistema.AdmData;

/**
 * Builds a ready FTPData from AdmData. It tries the primary server first and falls back once to
 * the secondary. Subclasses get progress text through setMenssagemStatusConn and the final error
 * through aoFinalizarConn.
 */
abstract public class FTPDataConnection {
	
    public static final String TAG = "FTPDataConnection";

    private AdmData adm;

    public FTPDataConnection(AdmData adm) {
		super();
		this.adm = adm;
	}
    
    /**
     * Inicia a conexão 
     * @return Conexão FTP pronta para uso, ou null se não foi possível conectar.
     */
    public FTPData connectLogin() {
    	FTPData ftp = null;
    	String host = adm.getFtpEndereco();
    	if (host == null || host.trim().isEmpty()) {
    		aoFinalizarConn("Um endereco do servidor FTP deve ser configurado antes para importação.");
    		return null;
    	}
		// 1 means the primary server and 2 means the secondary. A failure while on 2 ends the
		// attempt with null.
		byte fconn = 1;  // fonte da conexão              
		setMenssagemStatusConn("Conectando ao servidor...");
		// connectFTP1 já conecta; sem conexão com o primário tenta o secundário
		ftp = connectFTP1(adm);
		if (!ftp.isConectado()) {
			fconn = 2;  // FTP secundário
			ftp = connectFTP2(adm);
			if (ftp == null || !ftp.isConectado()) {
				aoFinalizarConn("Não foi possível conectar ao host.");
				return null;
			}
		}
		setMenssagemStatusConn("Efetuando o login...");
		try {
			boolean login = false;
			login = ftp.logar();
			if (!login) {
				// A failed login on the primary moves to the secondary. A failed login on the
				// secondary is final.
				if (fconn == 2) {  // FTP 2
					aoFinalizarConn("Login ou senha inválido.");
					ftp.desconectar();
					return null;
				} else {  // conectando ao FTP 2 se o FTP 1 foi mal sucedido.
					try {
						ftp.desconectar();
					} catch (Exception err) {
						Log.e(TAG, err.getMessage(), err);
					}
					fconn = 2;  // FTP secundário
					ftp = connectFTP2(adm);
					if (ftp == null) {
						aoFinalizarConn("Não foi possível conectar ao host.");
						return null;
					}
					login = ftp.logar();
					if (!login) {
						aoFinalizarConn("Login ou senha inválido.");
						ftp.desconectar();
						return null;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			aoFinalizarConn("Não foi possível logar no servidor.");
			try {
				ftp.desconectar();
			} catch (Exception err) {
				Log.e(TAG, err.getMessage(), err);
			}
			return null;
		}
		
		setMenssagemStatusConn("Verificando arquivos...");
		try {
		    ftp.checarDiretorios();
		} catch (Exception e) {
			Log.e(ImportFTP.TAG, e.getMessage(), e);
		    // A folder check that fails on the secondary is only logged, and the connection is
		    // still returned.
		    if (fconn != 2) {
		    	setMenssagemStatusConn("Não foi possível concluir a verificação de diretórios. Tentando FTP secundário...");
				try {
					ftp.logout();
					ftp.desconectar();
				}catch(Exception err) {
					Log.e(TAG,err.getMessage(),err); 
				}			
				ftp = connectFTP2(adm);
				if (ftp == null) {
					aoFinalizarConn("Não foi possível conectar ao host.");
					return null;
				}
				try {
					boolean login = ftp.logar();
					if (!login) {
						aoFinalizarConn("Login ou senha inválido.");
						ftp.desconectar();
						return null;
					}
				} catch (Exception err) {
					Log.e(TAG,err.getMessage(),err);
				}
		    	
				try {
					ftp.checarDiretorios();
				}catch(Exception err){
					Log.e(TAG,err.getMessage(),err); 
					aoFinalizarConn("Erro: Não foi possível concluir a verificação de diretórios.");
					try {
						ftp.logout();
						ftp.desconectar();
					}catch(Exception err1) {
						Log.e(TAG,err1.getMessage(),err1); 
					}
					return null;
				}
		    }
		}
		
		return ftp;
    }
    
    /**
     * Returns null only when no host is set. If connecting fails, the error is logged and the
     * object is still returned unconnected.
     */
    private FTPData connectFTP1(AdmData adm) {
    	FTPData ftp = null;
    	String host = adm.getFtpEndereco();
    	if (host == null || host.trim().isEmpty()) {
    		return null;
    	}
		ftp = new FTPData(host, adm.getFtpPort(), adm.getFtpLogin(), adm.getFtpSenha(), adm.getFtpDiretorio(), adm.getFtpModTrans());
		try {
			ftp.conectar();
		} catch (Exception e) {
			// quem chama decide: tenta o outro servidor ou avisa o usuário
			Log.e(TAG, e.getMessage(), e);
		}    	
		
		return ftp;
    }
    
	/**
	 * Same as connectFTP1 but reads the secondary settings, the ones ending in 2.
	 */
	private FTPData connectFTP2(AdmData adm) {
    	FTPData ftp = null;
    	String host = adm.getFtpEndereco2();
    	if (host == null || host.trim().isEmpty()) {
    		return null;
    	}
		ftp = new FTPData(host, adm.getFtpPort2(), adm.getFtpLogin2(), adm.getFtpSenha2(), adm.getFtpDiretorio2(), adm.getFtpModTrans2());
		try {
			ftp.conectar();
		} catch (Exception e) {
			// quem chama decide: tenta o outro servidor ou avisa o usuário
			Log.e(TAG, e.getMessage(), e);
		}
		
		return ftp;
    }
    
    /**
     * Called once with the reason whenever connectLogin gives up and returns null.
     */
    abstract public void aoFinalizarConn(String msg);

    abstract public void setMenssagemStatusConn(String msg);

}
