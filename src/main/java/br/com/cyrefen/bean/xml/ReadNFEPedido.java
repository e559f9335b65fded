/*
 * Reads an NF-e XML file with a namespace-aware pull parser and builds one order, a list of
 * products and a list of duplicates from it. Boolean fields track which sections the parser is
 * inside. Each is set at its start tag and cleared at its matching end tag, and because they are
 * instance fields they persist between calls on the same object. Each TEXT event is routed by
 * those flags plus the current element name: it may set an order header field, a field of the
 * product in progress, or a field of the duplicate in progress. Products and duplicates are
 * appended to their lists when their elements close.
 */
package br.com.cyrefen.bean.xml;

import android.util.Log;

import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.NFeDuplicada;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.NFeProduto;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReadNFEPedido {
	public static String TAG = "ReadNFEPedido";
	
	private XmlPullParserFactory factory = null;

	/**
	 * Holds the name of the most recent start tag and is cleared at each end tag. Each TEXT
	 * event is matched against it.
	 */
	private String name = null;
	/**
	 * Namespace of the latest start or end tag; it is only used in log messages.
	 */
	private String uri = null;
	/**
	 * Section flags. The text branch tests several of them together, for example emit with
	 * enderEmit, or cobr with dup, so the same element name can fill different fields depending on
	 * its parent.
	 */
	private boolean ide = false;
	private boolean infNFe = false;
	private boolean emit = false;
	private boolean enderEmit = false;
	private boolean dest = false;
	private boolean enderDest = false;
	private boolean prod = false;
	private boolean ICMSSN101 = false;
	private boolean cobr = false;
	private boolean fat = false;
	private boolean dup = false;
	private boolean protNFe = false;
	private boolean infProt = false;
	private boolean total = false;
	private boolean ICMSTot = false;
	private boolean infAdic = false;
	private boolean imposto = false;
	private boolean ICMS = false;
	private boolean ICMS00 = false;

   public ReadNFEPedido() throws XmlPullParserException {
        factory = XmlPullParserFactory.newInstance();
    }
   
   public Object[] getPedidoNFeFromNfeXml(File in) throws Exception {
	    // Enabled on the shared factory before the parser is created, so getName returns local
	    // names without prefixes and the name comparisons below match.
	    factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
   		Log.d(ReadWriteXMLObject.TAG, "parser implementation class is "+parser.getClass());

    	// Result layout: index 0 holds the NFePedido, index 1 the product list and index 2 the
    	// duplicate list.
    	Object[] result = new Object[3];
   		// Opened before the try, so the finally block closes it on both a normal return and any
   		// exception thrown while parsing.
   		FileInputStream fis = new FileInputStream(in);
   		try {
   		parser.setInput(fis, "UTF-8");
		
   		int eventType = parser.getEventType();
   		NFePedido pedido = BeanFactory.createNFePedido();
   		ArrayList<NFeProduto> produtos = new ArrayList<NFeProduto>();
   		ArrayList<NFeDuplicada> duplicadas = new ArrayList<NFeDuplicada>();
   		NFeProduto produto = null;
   		NFeDuplicada duplicada = null;
   		// The first event handled is START_DOCUMENT. The loop ends as soon as next() returns
   		// END_DOCUMENT, so that event is not dispatched inside the loop.
   		do {
   			if(eventType == XmlPullParser.START_DOCUMENT) {
   				Log.d(ReadWriteXMLObject.TAG, "Start document");
   			} else if(eventType == XmlPullParser.END_DOCUMENT) {
   				Log.d(ReadWriteXMLObject.TAG, "End document");
   			} else if(eventType == XmlPullParser.START_TAG) {
   				name = parser.getName();
   				uri = parser.getNamespace();
   				if (uri.isEmpty()) {
   					Log.d(ReadWriteXMLObject.TAG, "Start element: "+name);
   				} else {
   					Log.d(ReadWriteXMLObject.TAG, "Start element: {"+uri+"}" + name);
   				}

   				if ("emit".equalsIgnoreCase(name)) {
   					emit = true;
   				}
   				if ("ide".equalsIgnoreCase(name)) {
   					ide = true;
   				}
   				if ("infNFe".equalsIgnoreCase(name)) {
   					infNFe = true;
   					// Takes the access key from the Id attribute with every "NFe" occurrence
   					// removed, e.g. "NFe123" becomes "123".
   					String id = parser.getAttributeValue(null, "Id");
   					if (id != null) {
   						pedido.setIdinfnfe(id.replaceAll("NFe", ""));
   					}
   				}
   				if ("enderEmit".equalsIgnoreCase(name)) {
   					enderEmit = true;
   				}
   				if ("dest".equalsIgnoreCase(name)) {
   					dest = true;
   				}
   				if ("enderDest".equalsIgnoreCase(name)) {
   					enderDest = true;
   				}
   				if ("cobr".equalsIgnoreCase(name)) {
   					cobr = true;
   				}
   				// fat and dup are only recognised while cobr is set, so same-named elements
   				// elsewhere do not start a duplicate.
   				if (cobr) {
   					if ("fat".equalsIgnoreCase(name)) {
   						fat = true;
   					}
   					if ("dup".equalsIgnoreCase(name)) {
   						// A duplicate object is created only when none is in progress. It is
   						// handed to the list and cleared at the matching end tag.
   						if (duplicada == null) {
   							duplicada = new NFeDuplicada();
   						}
   						dup = true;
   					}
   				}
   				if ("det".equalsIgnoreCase(name)) {
   					prod = true;
   					// One product per det element. The nItem attribute is read at creation, and a
   					// det that lacks it leaves that field unset.
   					if (produto == null) {
   						produto = BeanFactory.createNfeProduto();
   						int attr_size = parser.getAttributeCount();
   						for (int i = 0; i < attr_size; i++) {
   							if ("nItem".equals(parser.getAttributeName(i))) {
								produto.setNrdetnitem(UtilsValues.getIntegerValue(parser.getAttributeValue(i)));
							}
						}
   					}
   				}
   				if ("protNFe".equalsIgnoreCase(name)) {
   					protNFe = true;
   				}
   				if ("infProt".equalsIgnoreCase(name)) {
   					infProt = true;
   				}
   				if ("total".equalsIgnoreCase(name)) {
   					total = true;
   				}
   				if ("ICMSTot".equalsIgnoreCase(name)) {
   					ICMSTot = true; 
   				}
   				if ("infAdic".equalsIgnoreCase(name)) {
   					infAdic = true;
   				}
   				if ("imposto".equalsIgnoreCase(name)) {
   					imposto = true;
   				}
   				if ("ICMS".equalsIgnoreCase(name)) {
   					ICMS = true;
   				}
   				if ("ICMS00".equalsIgnoreCase(name)) {
   					ICMS00 = true;
   				}
   				if ("ICMSSN101".equalsIgnoreCase(name)) {
   					ICMSSN101 = true;
   				}
   			} else if(eventType == XmlPullParser.TEXT) {
   				// Header data (ide, emit, dest) is read only outside of product (det) elements
   				if ((!emit || prod) && (!infNFe || prod) && (!ide || prod)) {
   					// Numeric product fields use Double.parseDouble, so malformed quantities or
   					// prices throw NumberFormatException out of the method after the stream is
   					// closed.
   					if (infNFe && prod && produto != null) {
   						String text = parser.getText();
   						if (text != null) {
				            if ("xProd".equalsIgnoreCase(name)) {
					        	produto.setNmdetprodxprod(text.trim());
					        }
				            if ("uCom".equalsIgnoreCase(name)) { // <uCom>UNI</uCom>
					        	produto.setIddetproducom(text.trim());
			   		        }
					        if ("qCom".equalsIgnoreCase(name)) { //<qCom>24.0000</qCom>
				        		produto.setQtdetprodqcom(Double.parseDouble(text.trim()));
					        }
					        if ("vUnCom".equalsIgnoreCase(name)) { //<vUnCom>1.95</vUnCom>
								produto.setMndetprodvuncom(Double.parseDouble(text.trim()));
			   		        }
					        if ("vProd".equalsIgnoreCase(name)) { //<vProd>46.80</vProd>
			   		        	produto.setMndetprodvprod(Double.parseDouble(text.trim()));
				            }
				            if ("cProd".equalsIgnoreCase(name)) { // <cProd>0020</cProd>
					        	produto.setIddetcprod(text.trim());
		   		            }
				            if ("CFOP".equalsIgnoreCase(name)) { // <CFOP>5405</CFOP>
					            produto.setIddetcfop(text.trim());
				            }
				        }
   					}
   				} else {
	   				String text = parser.getText();
					if (text != null) {
						if ("nNF".equalsIgnoreCase(name)) {
							pedido.setIdnnf(text.trim());
			            }
						if ("serie".equalsIgnoreCase(name)) {
							pedido.setIdserie(text.trim());
			            }
						// Only direct, non-whitespace text of the infNFe element replaces the key
						// that was taken from the Id attribute.
						if ("infNFe".equalsIgnoreCase(name) && !parser.isWhitespace()) {
							pedido.setIdinfnfe(text.trim());
			            }
			            if ("natOp".equalsIgnoreCase(name)) {
							pedido.setNmnatop(text.trim());
			            }
			            if ("dhEmi".equalsIgnoreCase(name)) {
							// "T" is replaced by a space and only the first 19 characters are
							// kept, which drops any time-zone offset before parsing with
							// yyyy-MM-dd HH:mm:ss. Text shorter than 19 characters makes substring
							// throw.
							pedido.setDtdhemi(Utils.stringToDate(text.trim().replaceAll("T", " ").substring(0, 19), "yyyy-MM-dd HH:mm:ss").getTime());
			            }
			            if ("tpNF".equalsIgnoreCase(name)) {
							pedido.setIdtpnf(text.trim());
			            }
			            if ("dhSaiEnt".equalsIgnoreCase(name)) {
							pedido.setDtdhsaient(Utils.stringToDate(text.trim().replaceAll("T", " ").substring(0, 19), "yyyy-MM-dd HH:mm:ss").getTime());
			            }
			            // Emitter and recipient share tag names such as xNome, CNPJ and IE, so the
			            // emit and dest flags decide which order field receives the text.
			            if (emit) {
			            	if ("xNome".equalsIgnoreCase(name)) {
			            		pedido.setNmemitxnome(text.trim());
	    					}
			            	if ("CNPJ".equalsIgnoreCase(name)) {
			            		pedido.setIdemitcnpj(text.trim());
	    					}
			            	if ("IE".equalsIgnoreCase(name)) {
			            		pedido.setIdemitie(text.trim());
	    					}
			    			if (enderEmit) {
	   					            if ("xLgr".equalsIgnoreCase(name)) {
	    					        	pedido.setNmemitxlgr(text.trim());
			    					}
	   					            if ("xBairro".equalsIgnoreCase(name)) {
	   					            	pedido.setNmemitxbairro(text.trim());
			    					}
	   					            if ("nro".equalsIgnoreCase(name)) {
	   					            	try {
	   					            		pedido.setNremitnro(Integer.parseInt(text.trim()));
	   					            	} catch (NumberFormatException e) {
	   					            		// a non-numeric street number leaves the field unset
	   					            	}
			    					}
							        if ("xMun".equalsIgnoreCase(name)) {
							        	pedido.setNmemitxmun(text.trim());
	   					            }
							        if ("CEP".equalsIgnoreCase(name)) {
							        	pedido.setIdemitcep(text.trim());
							        }
							        if ("fone".equalsIgnoreCase(name)) {
							        	pedido.setIdemitfone(text.trim());
	   					            }
							        if ("xCpl".equalsIgnoreCase(name)) {
							        	pedido.setNmemitxcpl(text.trim());
   					            	}
				                    if ("UF".equalsIgnoreCase(name)) {
				                    	pedido.setIdemituf(text.trim());
	   					            }
	    					}
			            }
			            if (dest) {
			            	if ("xNome".equalsIgnoreCase(name)) {
			            		pedido.setNmdestxnome(text.trim());
	    					}
			            	if ("CNPJ".equalsIgnoreCase(name)) {
			            		pedido.setIddestcnpj(text.trim());
	    					}
			            	if ("CPF".equalsIgnoreCase(name)) {
			            		pedido.setIddestcpf(text.trim());
	    					}
			            	if ("IE".equalsIgnoreCase(name)) {
			            		pedido.setIddestie(text.trim());
	    					}
			    			if (enderDest) {
	   					            if ("xLgr".equalsIgnoreCase(name)) {
	    					        	pedido.setNmdestxlgr(text.trim());
			    					}
	   					            if ("nro".equalsIgnoreCase(name)) {
	    					        	try {
	    					        		pedido.setNrdestnro(Integer.parseInt(text.trim()));
	    					        	} catch (NumberFormatException e) {
	    					        		// a non-numeric street number leaves the field unset
	    					        	}
			    					}
							        if ("xMun".equalsIgnoreCase(name)) {
							        	pedido.setNmdestxmun(text.trim());
	   					            }
							        if ("UF".equalsIgnoreCase(name)) {
							        	pedido.setNmdestuf(text.trim());
	   					            }
							        if ("CEP".equalsIgnoreCase(name)) {
							        	pedido.setIddestcep(text.trim());
	   					            }
							        if ("fone".equalsIgnoreCase(name)) {
							        	pedido.setIddestfone(text.trim());
	   					            }
							        if ("xBairro".equalsIgnoreCase(name)) {
							        	pedido.setNmdestxbairro(text.trim());
	   					            }
							        if ("xCpl".equalsIgnoreCase(name)) {
							        	pedido.setNmdestxcpl(text.trim());
   					            	}
	    					}
			            }
				    }
   				}
   				
				// This block and the ones after it run for every TEXT event, whichever branch
				// handled the header and product text above.
				if (protNFe && infProt) {
	   				String text = parser.getText();
					if (text != null) {
				        if ("dhRecbto".equalsIgnoreCase(name)) {
				        	pedido.setDtdhrecbto(Utils.stringToDate(text.trim().replaceAll("T", " ").substring(0, 19), "yyyy-MM-dd HH:mm:ss").getTime());
				        }
				        if ("nProt".equalsIgnoreCase(name)) {
				        	pedido.setIdnprot(text.trim());
				        }
					}
				}
				
				// The product vProd is read in the det branch, while this one reads the invoice
				// total; ICMSTot is not inside det, so the two do not collide.
				if (ICMSTot) {
	   				String text = parser.getText();
					if (text != null) {
						if ("vProd".equalsIgnoreCase(name)) {
							pedido.setMntotalicmstotvprod(UtilsValues.getDoubleValue(text.trim()));
						}
			        }
				}
				
				if (infAdic) {
	   				String text = parser.getText();
					if (text != null) {
						if ("infAdFisco".equalsIgnoreCase(name)) {
				        	pedido.setDsinfadfisco(text.trim());
				        }
					}
				}

   				// produto is non-null while prod is set, because it is created at the det start
   				// tag and cleared only at the det end tag.
   				if (prod) {
   					if (ICMS00) {
   		   				String text = parser.getText();
   						if (text != null) {
   		   					if ("CST".equalsIgnoreCase(name)) {
   		   						produto.setIddeticms00cst(text.trim());
   		   					}
   		   		        }
   					}
   					if (ICMSSN101) {
   		   				String text = parser.getText();
   						if (text != null) {
   		   					if ("CSOSN".equalsIgnoreCase(name)) {
   		   						produto.setIddeticmssn101csosn(text.trim());
   		   					}
   		   		        }
   					}
   				}

   				// Invoice (fatura) number and amounts; the values go through
   				// UtilsValues.getDoubleValue rather than Double.parseDouble.
   				if (cobr && fat) {
	   				String text = parser.getText();
					if (text != null) {
						if ("nFat".equalsIgnoreCase(name)) {
				        	pedido.setNmcobrfatnfat(text.trim());
				        }
						if ("vOrig".equalsIgnoreCase(name)) {
				        	pedido.setMncobrfatvorig(UtilsValues.getDoubleValue(text.trim()));
				        }
						if ("vLiq".equalsIgnoreCase(name)) {
				        	pedido.setMncobrfatvliq(UtilsValues.getDoubleValue(text.trim()));
				        }
						if ("vDesc".equalsIgnoreCase(name)) {
				        	pedido.setMncobrfatvdesc(UtilsValues.getDoubleValue(text.trim()));
				        }
					}
   				}

   				// duplicada is non-null here, because it is created at each dup start tag inside
   				// cobr.
   				if (cobr && dup) {
	   				String text = parser.getText();
					if (text != null) {
						if ("nDup".equalsIgnoreCase(name)) {
							duplicada.setNmndup(text.trim());
				        }
						if ("dVenc".equalsIgnoreCase(name)) {
							// Due dates are plain yyyy-MM-dd values, parsed without the
							// 19-character trimming used for the timestamps.
							duplicada.setDtdvenc(UtilsValues.stringToDate(text.trim(), "yyyy-MM-dd").getTime());
				        }
						if ("vDup".equalsIgnoreCase(name)) {
							duplicada.setMnvdup(UtilsValues.getDoubleValue(text.trim()));
				        }
					}
   				}
   				
   			} else if(eventType == XmlPullParser.END_TAG) {
   				name = parser.getName();
   				uri = parser.getNamespace();
   				if (uri.isEmpty()) {
   					Log.d(ReadWriteXMLObject.TAG, "End element: "+name);
   				} else {
   					Log.d(ReadWriteXMLObject.TAG, "End element: {"+uri+"}" + name);
   				}
   				
   				if ("emit".equalsIgnoreCase(name)) {
   					emit = false;
   				}
   				if ("ide".equalsIgnoreCase(name)) {
   					ide = false;
   				}
   				if ("infNFe".equalsIgnoreCase(name)) {
   					infNFe = false;
   				}
   				if ("enderEmit".equalsIgnoreCase(name)) {
   					enderEmit = false;
   				}
   				if ("dest".equalsIgnoreCase(name)) {
   					dest = false;
   				}
   				if ("enderDest".equalsIgnoreCase(name)) {
   					enderDest = false;
   				}
   				// Closing det stores the finished product and clears the reference, so the next
   				// det start tag creates a fresh one.
   				if ("det".equalsIgnoreCase(name)) {
					if (produto != null) {
	   					produtos.add(produto);
	   					produto = null;
					}
   					prod = false;
   				}
   				if ("cobr".equalsIgnoreCase(name)) {
   					cobr = false;
   				}
   				// dup closes before its enclosing cobr, so cobr is still set when this check runs.
   				if (cobr && "dup".equalsIgnoreCase(name)) {
					if (duplicada != null) {
						duplicadas.add(duplicada);
						duplicada = null;
					}
   					dup = false;
   				}
   				if ("protNFe".equalsIgnoreCase(name)) {
   					protNFe = false;
   				}
   				if ("infProt".equalsIgnoreCase(name)) {
   					infProt = false;
   				}
   				if ("total".equalsIgnoreCase(name)) {
   					total = false;
   				}
   				if ("ICMSTot".equalsIgnoreCase(name)) {
   					ICMSTot = false; 
   				}
   				if ("infAdic".equalsIgnoreCase(name)) {
   					infAdic = false;
   				}
   				if ("imposto".equalsIgnoreCase(name)) {
   					imposto = false;
   				}
   				if ("ICMS".equalsIgnoreCase(name)) {
   					ICMS = false;
   				}
   				if ("ICMS00".equalsIgnoreCase(name)) {
   					ICMS00 = false;
   				}
   				if ("ICMSSN101".equalsIgnoreCase(name)) {
   					ICMSSN101 = false;
   				}
   				// Cleared so that whitespace text between an end tag and the next start tag
   				// matches no element name and sets nothing.
   				name = null;
   			}
   			eventType = parser.next();
   		} while (eventType != XmlPullParser.END_DOCUMENT);
    	// The result is filled only after the loop reaches END_DOCUMENT. Any parse exception
    	// propagates instead, and the finally block still closes the stream.
    	result[0] = pedido;
    	result[1] = produtos;
    	result[2] = duplicadas;
		return result;
   		} finally {
   			fis.close();
   		}
	}

}
