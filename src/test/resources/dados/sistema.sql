-- Complemento de basico.sql para as telas do sistema (carregar depois dele).
-- Vendedor 7 ainda sem usuário, para o cadastro de usuários.
INSERT INTO TTVENDEDOR (CDVENDEDOR,FGATIVO,NMVENDEDOR,FGFUNCAO) VALUES (7,1,'Bruno Lima',1);
-- Dois pedidos da Ana: um de dois anos atrás e um de hoje (DTPEDIDO em milissegundos).
INSERT INTO TTPEDIDO (CDPEDIDO,IDPEDIDO,CDVENDEDOR,CDEMPRESA,CDTIPOPEDIDO,FGPROCERP,DTPEDIDO) VALUES (1,'1',1,1,1,3,strftime('%s','now','-2 years')*1000);
INSERT INTO TTPEDIDO (CDPEDIDO,IDPEDIDO,CDVENDEDOR,CDEMPRESA,CDTIPOPEDIDO,FGPROCERP,DTPEDIDO) VALUES (2,'2',1,1,1,1,strftime('%s','now')*1000);
-- Nenhum teste acessa o servidor de atualizações do fabricante (porta fechada nesta máquina).
INSERT INTO ATPERSISTMAP (IDKEY,NMVALUE) VALUES ('autoupdate.url','http://127.0.0.1:9/commercemobile/update/');
