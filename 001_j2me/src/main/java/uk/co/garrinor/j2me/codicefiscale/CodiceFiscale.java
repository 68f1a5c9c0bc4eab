package uk.co.garrinor.j2me.codicefiscale;

import java.util.Calendar;
import java.util.Date;

public class CodiceFiscale {
	
	/***
	 * Costruttore.
	 */
	public CodiceFiscale() {
		codiceFiscale = null;
	}
	
	/***
	 * Calcola il codice fiscale
	 * @throws CodiceFiscaleException
	 */
	public void calcola() throws CodiceFiscaleException {
		// Upper-casing must come before encoding: codificaGiorno compares sesso with FEMMINA
		// ("F"), and an unset field gives a NullPointerException here. Any exception, including a
		// bad month index or a short code, is rethrown as CodiceFiscaleException.
		try {
			cognome = cognome.toUpperCase();
			nome = nome.toUpperCase();
			sesso = sesso.toUpperCase();
			luogoNascita = luogoNascita.toUpperCase();
			codiceFiscale = 
				codificaCognome(cognome)+
				codificaNome(nome)+
				codificaAnno(annoNascita)+
				codificaMese(meseNascita)+
				codificaGiorno(giornoNascita)+
				codificaLuogoNascita(luogoNascita);
			// The check character is computed over the first 15 characters only and appended as
			// the 16th.
			codiceFiscale = 
				codiceFiscale +
				calcolaControllo(codiceFiscale);
		} catch (Exception e) {
			throw new CodiceFiscaleException(e);
		}
	}
	
	/***
	 * Verifica il codice fiscale
	 * @param codiceDaVerificare
	 * @return boolean
	 * @throws CodiceFiscaleException
	 */
	public boolean verifica (String codiceDaVerificare) throws CodiceFiscaleException {
		// Null or a length other than 16 returns false rather than throwing.
		if (codiceDaVerificare==null) return false;
		if (codiceDaVerificare.length()!=16) return false;
			// This overwrites codiceFiscale, so getCodiceFiscale returns the last verified code
			// afterwards.
			codiceFiscale = codiceDaVerificare.toUpperCase();
		String i15 = codiceFiscale.substring(0,15);
		String carControllo = codiceFiscale.substring(15,16);
		debug("Codice da verificare: "+codiceFiscale);
		debug("carControllo: "+codiceFiscale);
		String car = ""+calcolaControllo(i15);
		debug("car: "+car);
		return carControllo.equals(car);
	}
	
	/***
	 * Restituisce il codice del luogo di nascita impostato
	 * @param luogoNascita
	 * @return String
	 */
	protected String codificaLuogoNascita(String luogoNascita) throws CodiceFiscaleException{
		// The argument is ignored: the code must already be set with setCodiceLuogoNascita.
		// Subclasses may override this to derive it from the place name.
		return codiceLuogoNascita;
	}
	
	
	// --------------------------------------------------------------------------------------------------
	// Getter e Setter dei dati da inserire
	
	/***
	 * Restituisce il codice fiscale
	 * @return String
	 */
	public String getCodiceFiscale() {
		return codiceFiscale;
	}
	
	/***
	 * Imposta il nome
	 * @param nome
	 */
	public void setNome(String nome) {
		this.nome = nome;
		debug("nome: "+this.nome);
	}
	
	/***
	 * Restituisce il nome
	 * @return String
	 */
	public String getNome() {
		return nome;
	}
	
	/***
	 * Imposta il cognome
	 * @param cognome
	 */
	public void setCognome(String cognome) {
		this.cognome = cognome;
		debug("cognome: "+this.cognome);
	}
	
	/***
	 * Restituisce il cognome
	 * @return String
	 */
	public String getCognome() {
		return cognome;
	}
		
	/***
	 * Imposta il sesso
	 * @param sesso
	 */
	public void setSesso(String sesso) {
		this.sesso = sesso;
		debug("sesso: "+this.sesso);
	}
	
	/***
	 * Restituisce il sesso
	 * @return String
	 */
	public String getSesso() {
		return sesso;
	}
	
	/***
	 * Imposta la data di nascita
	 * @param dataNascita
	 */
	public void setDataNascita(Date dataNascita) {
		Calendar calendario = Calendar.getInstance();
		calendario.setTime(dataNascita);
		this.annoNascita = calendario.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based; adding 1 stores months as 1-12, which codificaMese
		// expects.
		this.meseNascita = calendario.get(Calendar.MONTH)+1;
		this.giornoNascita = calendario.get(Calendar.DAY_OF_MONTH);
	}
	
	/***
	 * Imposta la data di nascita
	 * @param annoNascita
	 * @param meseNascita
	 * @param giornoNascita
	 */
	public void setDataNascita(String annoNascita, String meseNascita, String giornoNascita) {
		 // Parses in base 10, so leading zeros such as "05" are accepted. Non-numeric text throws
		 // NumberFormatException.
		 setDataNascita( Integer.parseInt(annoNascita, 10) , Integer.parseInt(meseNascita, 10), Integer.parseInt(giornoNascita, 10));
	}
	
	/***
	 * Imposta la data di nascita
	 * @param annoNascita
	 * @param meseNascita
	 * @param giornoNascita
	 */
	public void setDataNascita(int annoNascita, int meseNascita, int giornoNascita) {
		this.annoNascita = annoNascita;
		this.meseNascita = meseNascita;
		this.giornoNascita = giornoNascita;
		debug("annoNascita: "+this.annoNascita);
		debug("meseNascita: "+this.meseNascita);
		debug("giornoNascita: "+this.giornoNascita);
	}
	
	/***
	 * Restituisce la data di nascita
	 * @return Date
	 */
	public Date getDataNascita() {
		Calendar calendario = Calendar.getInstance();
		calendario.set(Calendar.YEAR, this.annoNascita);
		// Converts back to the zero-based Calendar month. Hour, minute and second keep the current
		// time from getInstance.
		calendario.set(Calendar.MONTH, this.meseNascita-1);
		calendario.set(Calendar.DAY_OF_MONTH, this.giornoNascita);
		return calendario.getTime();
	}
	
	/***
	 * Imposta il codice del luogo di nascita
	 * @param luogoNascita
	 */
	public void setCodiceLuogoNascita(String luogoNascita) {
		this.codiceLuogoNascita = luogoNascita;
		debug("codiceLuogoNascita: "+this.codiceLuogoNascita);
	}
	
	/***
	 * Restituisce il codice del luogo di nascita
	 * @return String
	 */
	public String getCodiceLuogoNascita() {
		return this.codiceLuogoNascita;
	}
	
	/***
	 * Imposta il luogo di nascita
	 * @param luogoNascita
	 */
	public void setLuogoNascita(String luogoNascita) {
		this.luogoNascita = luogoNascita;
		debug("luogoNascita: "+this.luogoNascita);
	}
	
	/***
	 * Restituisce il luogo di nascita
	 * @return String
	 */
	public String getLuogoNascita() {
		return this.luogoNascita;
	}
	
	/***
	 * Imposta l'indice del luogo di nascita
	 * @param indiceLuogoNascita
	 */
	public void setIndiceLuogoNascita(int indiceLuogoNascita) {
		this.indiceLuogoNascita = indiceLuogoNascita;
		debug("indiceLuogoNascita:"+this.indiceLuogoNascita);
	}
	
	/***
	 * Restituisce l'indice del luogo di nascita
	 * @return int
	 */
	public int getIndiceLuogoNascita() {
		return this.indiceLuogoNascita;
	}

	/***
	 * Imposta la provincia di nascita
	 * @param provinciaLuogoNascita
	 */
	public void setProvinciaLuogoNascita(String provinciaLuogoNascita) {
		this.provincia = provinciaLuogoNascita;
		debug("provincia:"+this.provincia);
	}

	/***
	 * Restituisce la provincia di nascita
	 * @return String
	 */
	public String getProvinciaLuogoNascita() {
		return this.provincia;
	}
	
	/***
	 * Imposta l'indice della provincia di nascita
	 * @param indiceProvinciaLuogoNascita
	 */
	public void setIndiceProvinciaLuogoNascita(int indiceProvinciaLuogoNascita) {
		this.indiceProvincia = indiceProvinciaLuogoNascita;
		debug("indiceProvincia:"+this.indiceProvincia);
	}
	
	/***
	 * Restituisce l'indice della provincia di nascita
	 * @return int
	 */
	public int getIndiceProvinciaLuogoNascita() {
		return this.indiceProvincia;
	}
	
	/***
	 * Imposta l'indice del sesso
	 * @param indiceSesso
	 */
	public void setIndiceSesso(int indiceSesso) {
		this.indiceSesso = indiceSesso;
		debug("indiceSesso:"+this.indiceSesso);
	}
	
	/***
	 * Restituisce l'indice del sesso
	 * @return int
	 */
	public int getIndiceSesso() {
		return this.indiceSesso;
	}

	/***
	 * Restituisce il codice della provincia
	 * @return String
	 */
	protected String codificaProvincia() {
		return this.provincia;
	}
	
	/***
	 * Restituisce la codifica del cognome
	 * @param cognome1
	 * @return String
	 */
	protected String codificaCognome(String cognome1) {
		// Takes the first three consonants, then fills with vowels, then pads with X. "ROSSI"
		// gives consonants RSS, so "RSS"; "RE" gives "REX". Characters that are neither vowels nor
		// consonants (spaces, apostrophes, accented letters) are skipped.
		String car = null;
		String codCognome = null;
		String cognomeVocali = "";
		String cognomeCons = "";
		cognome1 = cognome1.toUpperCase();
		int cognomeLun = cognome1.length();
		debug("cognomeLun= " + cognomeLun);
		for (int j = 0; j < cognomeLun; j++) {
			car = cognome1.substring(j, j + 1);
			if (isVocal(car)) {
				cognomeVocali = cognomeVocali + car;
			} else if (isCons(car)) {
				cognomeCons = cognomeCons + car;
			}
		}
			int cognomeLunVoc = cognomeVocali.length();
			int cognomeLunCons = cognomeCons.length();
			debug("Cognome= " + cognome1);
			debug("cognomeVocali= " + cognomeVocali);
			debug("cognomeCons= " + cognomeCons);
			debug("cognomeLunVoc= " + cognomeLunVoc);
			debug("cognomeLunCons= " + cognomeLunCons);
			codCognome = ""; // Inserita la variabile per la codifica del cognome
			if (cognomeLunCons >= 3) {
				codCognome = cognomeCons.substring(0, 1) + cognomeCons.substring(1, 2) + cognomeCons.substring(2, 3);
			} else if (cognomeLunCons == 2) {
				// With two consonants and no vowels, an X takes the vowel's place.
				codCognome = cognomeCons.substring(0, 1) + cognomeCons.substring(1, 2) + (cognomeVocali + "X").substring(0, 1);
			} else if (cognomeLunCons == 1) {
				if (cognomeLunVoc >= 2) {						
					codCognome = cognomeCons.substring(0, 1) + cognomeVocali.substring(0, 1) + cognomeVocali.substring(1, 2);
				} else {
					codCognome = cognomeCons.substring(0, 1) + (cognomeVocali + "X").substring(0, 1) + "X";
				}
			} else if (cognomeLunCons == 0) {
				// The first three vowels, padded with X.
				codCognome = (cognomeVocali + "XX").substring(0, 3);
			}
			return codCognome;
	}
	
	/***
	 * Restituisce il codice del nome
	 * @param nome1
	 * @return String
	 */
	protected String codificaNome(String nome1) {
		String car = null;

		nome1 = nome1.toUpperCase();
		int nomeLun = nome1.length();
		String codNome = "";

		String nomeVocali = "";
		String nomeCons = "";

		for (int j = 0; j < nomeLun; j++) {
			car = nome1.substring(j, j + 1);
			if (isVocal(car)) {
				nomeVocali += car;
			} else if (isCons(car)) {
				nomeCons += car;
			}
		}

		int nomeLunVoc = nomeVocali.length();
		int nomeLunCons = nomeCons.length();
		debug("nome= " + nome1);
		debug("nomeVocali= " + nomeVocali);
		debug("nomeCons= " + nomeCons);
		debug("nomeLunVoc= " + nomeLunVoc);
		debug("nomeLunCons= " + nomeLunCons);

		// With four or more consonants the second is skipped: "FRANCESCO" has FRNCSC, so it gives
		// "FNC". With exactly three, all are kept: "MARCO" gives "MRC". The separate ifs are
		// exclusive because their conditions do not overlap.
		if (nomeLunCons >= 4) {
			codNome = nomeCons.substring(0, 1) + nomeCons.substring(2, 3) + nomeCons.substring(3, 4);
		}
		if (nomeLunCons == 3) {			
			codNome = nomeCons.substring(0, 1) + nomeCons.substring(1, 2) + nomeCons.substring(2, 3);
		}
		if (nomeLunCons == 2) {
			codNome = nomeCons.substring(0, 1) + nomeCons.substring(1, 2) + (nomeVocali + "X").substring(0, 1);
		}

		if (nomeLunCons == 1) {
			if (nomeLunVoc >= 2) {
				codNome = nomeCons.substring(0, 1) + nomeVocali.substring(0, 1) + nomeVocali.substring(1, 2);
			} else {
				codNome = nomeCons.substring(0, 1) + (nomeVocali + "X").substring(0, 1) + "X";
			}
		} else if (nomeLunCons == 0) {
			codNome = (nomeVocali + "XX").substring(0, 3);
		}
		return codNome;
	}

	/***
	 * Restituisce la codifica dell'Anno
	 * @param anno
	 * @return String
	 */
	protected String codificaAnno(int anno) {
		// Keeps the last two digits: 1985 gives "85", 2005 gives 105 % 100 = 5, so "05".
		anno = anno - 1900;
		anno = anno % 100;
		String codAnno = anno<10?"0":"";
		codAnno = codAnno + anno;
		debug("codificaAnno= "+codAnno);
		return codAnno;
	}
	
	/***
	 * Restituisce la codifica del mese
	 * @param mese
	 * @return String
	 */
	protected String codificaMese(int mese) {
		// mese must be 1-12; any other value throws ArrayIndexOutOfBoundsException.
		return codificaMesi[mese-1];
	}
	
	/***
	 * Restituisce la codifica del giorno
	 * @param giorno
	 * @return String
	 */
	protected String codificaGiorno(int giorno) {
		String codGiorno;
		// Any value other than "F" is encoded as male. Day 5 gives "45" for a woman and "05" for a
		// man.
		if (sesso.equals(FEMMINA)) {
			giorno = giorno+40;
		} 
		codGiorno = giorno<10?"0":"";
		codGiorno = codGiorno + giorno;
		return codGiorno;
	}
	
	/***
	 * Restituisce il valore in posizione pari per il controllo del codice fiscale
	 * @param s
	 */
	protected int calcolaControlloPari(String s) throws CodiceFiscaleException {
		int r = 0;
		// indexOf maps '0'-'9' to 0-9 and 'A'-'Z' to 10-35, so a digit and the letter at the same
		// offset (e.g. '0' and 'A') read the same table value. A character outside that set adds
		// 0.
		int i = CARATTERI_CONTROLLO.indexOf(s);
		if (i != -1) {
			r = controlliPari[i];
		}
		return r;
	}
	
	/***
	 * Restituisce il valore in posizione dispari per il controllo del codice fiscale
	 * @param s
	 */
	protected int calcolaControlloDispari(String s) throws CodiceFiscaleException {
		int r = 0;
		int i = CARATTERI_CONTROLLO.indexOf(s);
		if (i != -1) {
			r = controlliDispari[i];
		}
		return r;
	}
	
	/***
	 * Restituisce la lista dei dati del codice fiscale
	 * Codice Fiscale, Cognome, Nome, Sesso, AnnoNascita,
	 * MeseNascita, giornoNascita, ProvinciaLuogoNascita,
	 * LuogoNascita, CodiceLuogoNascita
	 * @return String
	 */
	public String toCsvString(){
		StringBuffer sb = new StringBuffer();
		sb.append(this.codiceFiscale);
		sb.append(";");
		// cognome and nome must be set, or toUpperCase throws NullPointerException. Fields are
		// separated by ';' in the order listed above.
		sb.append(this.cognome.toUpperCase());
		sb.append(";");
		sb.append(this.nome.toUpperCase());
		sb.append(";");
		sb.append(this.sesso);
		sb.append(";");
		sb.append(this.annoNascita);
		sb.append(";");
		sb.append(this.meseNascita);
		sb.append(";");
		sb.append(this.giornoNascita);
		sb.append(";");
		sb.append(this.provincia);
		sb.append(";");
		sb.append(this.luogoNascita);
		sb.append(";");
		sb.append(this.codiceLuogoNascita);
		return sb.toString();
	}
	
	/***
	 * Calcola il carattere di controllo per il codice fiscale
	 * @param i15
	 * @return char
	 */
	protected char calcolaControllo(String i15) throws CodiceFiscaleException {
		// Sums the lookup values of all 15 characters: the 1-based even positions (indexes 1 to
		// 13) use controlliPari and the odd ones (indexes 0 to 14) use controlliDispari. The input
		// must have at least 15 characters or substring throws. Taking the sum modulo 26 keeps the
		// result between 'A' and 'Z'.
		int a = 0;
		for (int j = 1; j <= 13; j += 2) {
			a += calcolaControlloPari(i15.substring(j, j+1));
		}
		for (int j2 = 0; j2 <= 14; j2 += 2) {
			a += calcolaControlloDispari(i15.substring(j2, j2+1));
		}
		// 65: costante ASCII per il carattere A
		return (char) (65 + a % 26);
	}

	// --------------------------------------------------------------------------------------------------
	// Attributi da definire
	protected String cognome = null;
	protected String nome = null;
	protected String sesso = null;
	protected int giornoNascita = 0;
	protected int meseNascita = 0;
	protected int annoNascita = 0;
	protected String luogoNascita = null;
	protected String codiceLuogoNascita = null;
	protected String provincia = null;
	protected int indiceSesso = 0;
	protected int indiceLuogoNascita = 0;
	protected int indiceProvincia = 0;

	protected String codiceFiscale = null;
	
	protected String codificaMesi[] = {
		"A", "B", "C", "D", "E",
		"H", "L", "M", "P", "R",
		"S", "T"
	};

	protected int controlliDispari[] = {
		1, 0, 5, 7, 9,
		13, 15, 17, 19, 21,
		1, 0, 5, 7, 9,
		13, 15, 17, 19, 21,
		2, 4, 18, 20,
		11, 3, 6, 8,
		12, 14, 16, 10,
		22, 25, 24, 23
	};
	
	protected int controlliPari[] = {
		0, 1, 2, 3, 4,
		5, 6, 7, 8, 9,
		0, 1, 2, 3, 4,
		5, 6, 7, 8, 9,
		10, 11, 12, 13,
		14, 15, 16, 17,
		18, 19, 20, 21,
		22, 23, 24, 25
	};
	
	// --------------------------------------------------------------------------------------------------
	// Costanti
	
	protected static final String CARATTERI_CONTROLLO = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	protected static final String CONSONANTI = "BCDFGHJKLMNPQRSTVWXYZ";
	protected static final String VOCALI = "AEIOU";
	
	public static final String MASCHIO = "M";
	public static final String FEMMINA = "F";
	
	// --------------------------------------------------------------------------------------------------
	// Metodi di controllo

	protected boolean isCons(String s){
		// Expects a single-character string. Lower case is accepted because of toUpperCase.
		return ( CONSONANTI.indexOf(s.toUpperCase()) != -1 ); 
	}
	
	protected boolean isVocal(String s){
		return ( VOCALI.indexOf(s.toUpperCase()) != -1 ); 
	}
	
	// --------------------------------------------------------------------------------------------------
	// Metodi di debug
	
	protected final boolean DEBUG = true;
	protected void debug(String msg){
		// DEBUG is a constant true, so every setter and encoder prints to standard output.
		if (DEBUG) System.out.println(msg);
	}

}
