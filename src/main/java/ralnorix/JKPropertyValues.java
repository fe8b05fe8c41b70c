/*
 * Reads the relative file ../conf/debug.properties into memory once and derives each setting from
 * those lines. Lines take the form key=value, with ':' separating several values, and
 * getValueByKey hands back one numbered value of the last matching line. The constructor fills
 * settings in a fixed order: show first, which must succeed, then host, port, class names, limits
 * and delimiter, and last the capture and watch modes, chosen by how many values their lines
 * carry. When no usable capture or watch setting results, alwaysCaptured or alwaysWatching is
 * raised instead.
 */
package ralnorix;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import ralnorix.JKFormat.JKCWatch;
import ralnorix.JKFormat.JKShow;

public class JKPropertyValues {	
	/**
	 * The constructor either overwrites this with the parsed show= value or fails, so a
	 * constructed object never reports this default.
	 */
	private JKShow show = JKShow.METHOD;
	private String host_name; 
	private String listener_port;
	private String watchClassName;
	private String captureClassName;
	private String delimiterClassName;
	private String watchMethodName;
	private String captureMethodName;
	private String delimiterMethodName;
	private String watchFieldName;
	private String captureFieldName;
	private String watchVariableName;
	private String captureVariableName;
	private String captureValue;
	/**
	 * Both modes stay NONE unless the constructor recognises the value count of the capture= or
	 * watch= line, and NONE then forces the matching always flag to true.
	 */
	private JKCWatch capturemode = JKCWatch.NONE;
	private JKCWatch watchmode = JKCWatch.NONE;
	private int max_events;
	private int verbosity;
	/**
	 * Raw lines of the properties file in file order, comments included; every lookup rescans the
	 * whole list.
	 */
	private ArrayList<String> proplines;
	private boolean alwaysCaptured;
	private boolean alwaysWatching;
	private boolean noDelimiters;

	
	/**
	 * Keys include their '=' and are matched as a plain prefix of the raw line, so leading spaces
	 * or spaces around '=' keep a line from matching.
	 */
	private static final String SHOW_STR = new String("show=");
	private static final String HOSTNAME_STR = new String("host-name=");
	private static final String LISTENERPORT_STR = new String("listener-port=");
	private static final String RECORDDELIMITER_STR = new String("delimiter=");
	private static final String MAXEVENT_STR = new String("max-events=");
	private static final String VERBOSITY_STR = new String("verbosity=");
	private static final String WATCH_STR = new String("watch=");
	private static final String CAPTURE_STR = new String("capture=");
	/**
	 * StringTokenizer skips empty pieces between delimiters, so 'a::b' yields two values, not
	 * three.
	 */
	private static final String CONFIG_DELIMITER = new String(":");
	/**
	 * A line is ignored only when '#' is its very first character.
	 */
	private static final String COMMENTOUT_STR = new String("#");
	
	/**
	 * The steps depend on order: proplines must be filled before any setter runs, and the capture
	 * and watch mode steps rely on the class names set earlier.
	 */
	JKPropertyValues() throws FileNotFoundException, IOException, JKShowException{
		setAlwaysCaptured(false);
		setAlwaysWatching(false);
		setNoDelimiters(false);
		proplines = new ArrayList<String>();
		BufferedReader br = null;
		try{
			// Resolved against the process's working directory, so the program must start in a
			// directory whose parent holds conf.
			br = new BufferedReader(new FileReader("../conf/debug.properties"));
			String filline = new String();
			while((filline = br.readLine()) != null){
				proplines.add(filline);
			}
		} catch(FileNotFoundException e){
			System.out.println("FileNotFoundException: " + e.getMessage());
			// Each read failure is printed and rethrown with the same message, and the finally
			// block still closes the reader.
			throw new FileNotFoundException(e.getMessage());
		} catch (IOException e){
			System.out.println("IOException: " + e.getMessage());
			throw new IOException(e.getMessage());
		} finally {
			if (br != null) br.close();
		}
		System.out.println("JKShow init");
		
		// Any show failure ends construction as JKShowException; an empty or one-character value
		// already throws JKShowException inside setShow and passes straight out.
		try{
			setShow();
		} catch(IllegalArgumentException e){
			System.out.println("IllegalArgumentException: " + e.getMessage());
			throw new JKShowException(e.getMessage());
		} catch(NullPointerException e){
			System.out.println("NullPointerException: " + e.getMessage());
			throw new JKShowException(e.getMessage());
		} catch(JKCWatchException e){
			System.out.println("JKCWatchException: " + e.getMessage());
			throw new JKShowException(e.getMessage());
		}
		
		//a failing setter here leaves its value null and skips the remaining ones
		try{
			// setWatchClassName and setCaptureClassName catch their own errors, so only the host,
			// port, max-events, verbosity and delimiter setters can cut this chain short; class
			// names skipped that way stay null.
			setHost_name();
			setListener_port();
			setWatchClassName();
			setCaptureClassName();
			setMax_events();
			setVerbosity();
			setDelimiterClassName();
			setDelimiterMethodName();
		} catch(JKCWatchException e){
			//ignored
		}
		
		// A missing capture= line gives an empty string rather than null, so it still reaches the
		// token count below, which is then 0.
		if(getCaptureClassName() != null){
				// Four values mean class:method:variable:value, so capture=Foo:run:count:5 gives
				// VARIABLE mode with method run, variable count and value 5; three values mean
				// class:field:value in FIELD mode.
				if(getCaptureTokensCount() == 4){
					try{
						// The mode is set before its values, so a failing value setter leaves the
						// mode in place while raising alwaysCaptured.
						setCapturemode(JKCWatch.VARIABLE);
						setCaptureMethodName(2);
						setCaptureVariableName(3);
						setCaptureValue(4);
					} catch (JKCWatchException e){
						System.out.println("Info: JKCWatchException: setting capture mode to none");
						setAlwaysCaptured(true);
					}
				} else if (getCaptureTokensCount()==3){
					try{
						setCapturemode(JKCWatch.FIELD);
						setCaptureFieldName(2);
						setCaptureValue(3);
					} catch (JKCWatchException e){
						System.out.println("Info: JKCWatchException: setting capture mode to none");
						setAlwaysCaptured(true);
					}
				}
		} else {
			setAlwaysCaptured(true);
		}
		// Catches every value count other than three or four, including the 0 of a missing
		// capture= line.
		if(capturemode == JKCWatch.NONE)
			setAlwaysCaptured(true);
		//end set up capture mode and values
		
		//set up watch mode and values
		if(getWatchClassName() != null){
				// Only a two-value line, watch=Class:method, selects a mode; any other count
				// leaves watchmode NONE and so raises alwaysWatching.
				if(getWatchTokensCount() == 2){
					try{
						setWatchmode(JKCWatch.VARIABLE);
						setWatchMethodName(2);
					} catch (JKCWatchException e){
						System.out.println("Info: JKCWatchException: setting watch mode to none");
						setAlwaysWatching(true);
					}
				}
		} else {
			setAlwaysWatching(true);
		}
		if(watchmode == JKCWatch.NONE)
			setAlwaysWatching(true);
		//end set up watch mode
		if(getAlwaysCaptured() == true)
			System.out.println("Assuming always captured");
		if(getAlwaysWatching() == true)
			System.out.println("Assuming always watching");
	} //end constructor
/**
 * Returns the first value of the key's last matching line, and throws if a matching line has no
 * values at all, such as show=:::.
 */
private String getValueByKey(String key) throws NullPointerException, JKCWatchException{
	try{
		return getValueByKey(key, 1);
	} catch(NullPointerException e){
		throw new NullPointerException(e.getMessage());
	} catch(JKCWatchException e){
		throw new JKCWatchException(e.getMessage());
	}
}
	/*
	 * Returns an empty string if not found
	 * 
	 */
	private String getValueByKey(String key, int tok_index) throws NullPointerException, JKCWatchException{
		// tok_index counts from 1 and the tokenizer is advanced that many times, so
		// delimiter=Rec:end with tok_index 2 yields end. Later matches overwrite earlier ones, yet
		// any match with fewer than tok_index values throws at once, even if a later line would
		// have enough.
		String token = new String();
		String temp = new String();
		for(String line : proplines){
			try{
				if(!line.startsWith(COMMENTOUT_STR)) {
					// The endsWith test skips lines such as 'capture=' that hold nothing after the
					// key.
					if(line.startsWith(key) && line.endsWith(key) == false){
						temp = line.substring(key.length());
						StringTokenizer st = new StringTokenizer(temp, CONFIG_DELIMITER);
						if(tok_index <= st.countTokens()){
							for(int j = 0; j < tok_index; j++)
								token = st.nextToken();
						} else
							throw new JKCWatchException("Not enough tokens");
					}
				}
			} catch(NullPointerException e){
				throw new NullPointerException(e.getMessage());
			} catch(NoSuchElementException e){
				return token;
			}
		}
		return token;
	}
	
	/**
	 * One 'label: value' line per setting for printing; unset fields show as the text null.
	 */
	public List<String> getAllValues(){
		List<String> retval = new ArrayList<String>();
		retval.add("show: " + getShow().toString());
		retval.add("host_name: " + getHost_name());
		retval.add("listener_port: " + getListener_port());
		retval.add("watch_class: " + getWatchClassName());
		retval.add("watch_method: " + getWatchMethodName());
		retval.add("watch_mode: " + getWatchmodeString());
		retval.add("watch_field: " + getWatchFieldName());
		retval.add("watch_variable: " + getWatchVariableName());
		retval.add("capture_class: " + getCaptureClassName());
		retval.add("capture_method: " + getCaptureMethodName());
		retval.add("capture_mode: " + getCapturemodeString());
		retval.add("capture_field: " + getCaptureFieldName());
		retval.add("capture_variable: " + getCaptureVariableName());
		retval.add("capture_value: " + getCaptureValueString());
		retval.add("delimiter_class: " + getDelimiterClassName());
		retval.add("delimiter_method: " + getDelimiterMethodName());
		retval.add("max_events: " + getMax_events());
		retval.add("verbosity: " + getVerbosity());
		return retval;
	}

	public JKShow getShow(){ return show;}
	/**
	 * Requires a value longer than one character; JKFormat.getJks turns it into a JKShow, and its
	 * IllegalArgumentException or NullPointerException is rethrown carrying the original
	 * exception's text.
	 */
	private void setShow() throws IllegalArgumentException, NullPointerException, JKShowException, JKCWatchException{
		String tmp = new String();
		try{
			tmp = getValueByKey(SHOW_STR);
		} catch(JKCWatchException e){
			watchFieldName = null;
			throw new JKCWatchException(e.getMessage());
		}
		if(tmp.length() > 1){
			try{
				show = JKFormat.getJks(tmp);
			} catch(IllegalArgumentException e){
				throw new IllegalArgumentException(e.toString());
			} catch(NullPointerException e){
				throw new NullPointerException(e.toString());
			}
		} else 
			throw new JKShowException("Show is an empty string");
	}

	public String getHost_name(){return host_name;}
	/**
	 * A missing host-name= line stores an empty string; a line with no values nulls the field,
	 * prints the error and rethrows, which stops the constructor's setter chain.
	 */
	private void setHost_name() throws JKCWatchException{
		try{
			host_name = getValueByKey(HOSTNAME_STR);
		} catch(JKCWatchException e){
			host_name = null;
			System.out.println("JKCWatchException: " + e.getMessage());
			throw new JKCWatchException(e.getMessage());
		}
	}

	public String getListener_port(){return listener_port;}
	private void setListener_port() throws JKCWatchException{
		try{
			listener_port = getValueByKey(LISTENERPORT_STR);
		} catch(JKCWatchException e){
			listener_port = null;
			throw new JKCWatchException(e.getMessage());
		}
	}

	public String getWatchClassName(){ return watchClassName;}
	/**
	 * Keeps only the class part, the first value of watch=; errors are swallowed and leave the
	 * field null.
	 */
	public void setWatchClassName() {
		try{
			watchClassName = getValueByKey(WATCH_STR, 1);
		} catch(JKCWatchException e){
			watchClassName = null;
		}
	}//end set object class
	public String getCaptureClassName(){ return captureClassName;}
	public void setCaptureClassName() {
		try{
			captureClassName = getValueByKey(CAPTURE_STR, 1);
		} catch(JKCWatchException e){
			captureClassName = null;
		}
	}//end set object class
	public String getDelimiterClassName(){ return delimiterClassName;}
	/**
	 * Only a delimiter= line with no values sets noDelimiters; a missing line leaves the class
	 * name empty and noDelimiters false.
	 */
	public void setDelimiterClassName() throws JKCWatchException{
		try{
			delimiterClassName = getValueByKey(RECORDDELIMITER_STR, 1);
		} catch(JKCWatchException e){
			delimiterClassName = null;
			setNoDelimiters(true);
			throw new JKCWatchException(e.getMessage());
		}
	}//end set object class
	
	public String getWatchMethodName(){ return watchMethodName;}
	/**
	 * The constructor passes 2, the method part of watch=Class:method.
	 */
	public void setWatchMethodName(int i) throws JKCWatchException{
		try{
			watchMethodName = getValueByKey(WATCH_STR, i);
		} catch(JKCWatchException e){
			watchMethodName = null;
			throw new JKCWatchException(e.getMessage());
		}
	}
	public String getCaptureMethodName(){ return captureMethodName;}
	public void setCaptureMethodName(int i) throws JKCWatchException{
		try{
			captureMethodName = getValueByKey(CAPTURE_STR, i);
		} catch(JKCWatchException e){
			captureMethodName = null;
			throw new JKCWatchException(e.getMessage());
		}
	}
	public String getDelimiterMethodName(){return delimiterMethodName;}
	/**
	 * Reads the second value, so delimiter=Rec alone throws here and nulls the method name; as the
	 * last setter in the chain, it skips nothing else.
	 */
	public void setDelimiterMethodName() throws JKCWatchException{
		try{
			delimiterMethodName = getValueByKey(RECORDDELIMITER_STR, 2);
		} catch(JKCWatchException e){
			delimiterMethodName = null;
			throw new JKCWatchException(e.getMessage());
		}
	}
	
	public String getWatchFieldName(){ return watchFieldName;}
	/**
	 * i picks the 1-based value of the watch= line; with too few values the field becomes null and
	 * the error is rethrown.
	 */
	public void setWatchFieldName(int i) throws JKCWatchException{
		try{
			watchFieldName = getValueByKey(WATCH_STR, i);
		} catch(JKCWatchException e){
			watchFieldName = null;
			throw new JKCWatchException(e.getMessage());
		}
	}
	
	public String getCaptureFieldName(){ return captureFieldName;}
	public void setCaptureFieldName(int i) throws JKCWatchException{
		try{
			captureFieldName = getValueByKey(CAPTURE_STR, i);
		} catch(JKCWatchException e){
			captureFieldName = null;
			throw new JKCWatchException(e.getMessage());
		}
	}
	
	public String getWatchVariableName(){ return watchVariableName;}
	public void setWatchVariableName(int i) throws JKCWatchException{
		try{
			watchVariableName = getValueByKey(WATCH_STR, i);
		} catch(JKCWatchException e){
			watchVariableName = null;
			throw new JKCWatchException(e.getMessage());
		}
	}

	
	public String getCaptureVariableName(){ return captureVariableName;}
	public void setCaptureVariableName(int i) throws JKCWatchException{
		try{
			captureVariableName = getValueByKey(CAPTURE_STR, i);
		} catch(JKCWatchException e){
			captureVariableName = null;
			throw new JKCWatchException(e.getMessage());
		}
	}
	
	public String getCaptureValueString(){ return captureValue;}
	/**
	 * Parses on every call, so a result of 0 cannot tell a stored 0 from a missing or non-numeric
	 * value.
	 */
	public int getCaptureValueInt(){
		int retval = 0;
		try{
			retval = Integer.parseInt(captureValue);
		} catch(NumberFormatException e){
			//defaults to 0, null is ok
		}
		
		return retval;
	}
	public long getCaptureValueLong(){
		long retval = 0;
		try{
			retval = Long.parseLong(captureValue);
		} catch(NumberFormatException e){
			//defaults to 0, null is ok
		}
		
		return retval;
	}
	/**
	 * The constructor passes 4 in VARIABLE mode and 3 in FIELD mode.
	 */
	public void setCaptureValue(int i) throws JKCWatchException{
		try{
			captureValue = getValueByKey(CAPTURE_STR, i);
		} catch(JKCWatchException e){
			captureValue = null;
			throw new JKCWatchException(e.getMessage());
		}
	}
	
	
	
	public JKCWatch getCapturemode(){ return capturemode; }
	private String getCapturemodeString(){ return capturemode.toString(); }
	public void setCapturemode(JKCWatch capturemode) {
		this.capturemode = capturemode;
	}
	private String getWatchmodeString(){ return watchmode.toString(); }
	/**
	 * @return the watchmode
	 */
	public JKCWatch getWatchmode() {
		return watchmode;
	}


	/**
	 * @param watchmode the watchmode to set
	 */
	public void setWatchmode(JKCWatch watchmode) {
		this.watchmode = watchmode;
	}

	public int getMax_events(){return max_events;}
	/**
	 * A missing line yields an empty string that fails to parse and keeps 9000, as does
	 * max-events=abc; a line with no values rethrows and stops the chain before verbosity.
	 */
	private void setMax_events() throws JKCWatchException{
		String tmp= new String();
		int retval = 9000;
		try{
			tmp = getValueByKey(MAXEVENT_STR);
		} catch(JKCWatchException e){
			throw new JKCWatchException(e.getMessage());
		}
		
		try{
			retval = Integer.parseInt(tmp);
		} catch(NumberFormatException e){
			//defaults to 9000
		} catch(NullPointerException e){
			//shouldn't happen, at least the way this is written
		}
		max_events = retval;
	}
	
	public int getVerbosity(){ return verbosity;}
	//if not set or not a number, then set to one
	private void setVerbosity() throws JKCWatchException{
		String tmp= new String();
		int retval = 1;
		try{
			// A line with no values still throws here rather than defaulting to one.
			tmp = getValueByKey(VERBOSITY_STR);
		} catch(JKCWatchException e){
			throw new JKCWatchException(e.getMessage());
		}
		
		try{
			retval = Integer.parseInt(tmp);
		} catch(NumberFormatException e){
			//defaults to 1
		} catch(NullPointerException e){
			//shouldn't happen, at least the way this is written
		}
		verbosity = retval;
	}
	
	/**
	 * Recounts after every line from the last watch= text seen so far, so the result is the value
	 * count of the last such line, or 0 when none matches; watch=Foo:bar gives 2.
	 */
	private int getWatchTokensCount(){
		int retval = 0;
		String tmp = new String();
		for(String line : proplines){
			if(!line.startsWith(COMMENTOUT_STR)) {
				if(line.startsWith(WATCH_STR) && line.endsWith(WATCH_STR) == false){
					tmp = line.substring(WATCH_STR.length());
				}
			}
			StringTokenizer st;
			try{
				st = new StringTokenizer(tmp, CONFIG_DELIMITER);
				retval = st.countTokens();
			} catch(NullPointerException e){
				throw new NullPointerException(e.getMessage());
			}
		}
		return retval;
	}
	
	/**
	 * Same scan for capture=; capture=Foo::x:5 counts 3 because the empty piece is skipped, which
	 * selects FIELD mode.
	 */
	private int getCaptureTokensCount(){
		int retval = 0;
		String tmp = new String();
		for(String line : proplines){
			if(!line.startsWith(COMMENTOUT_STR)) {
				if(line.startsWith(CAPTURE_STR) && line.endsWith(CAPTURE_STR) == false){
					tmp = line.substring(CAPTURE_STR.length());
				}
			}
			StringTokenizer st;
			try{
				st = new StringTokenizer(tmp, CONFIG_DELIMITER);
				retval = st.countTokens();
			} catch(NullPointerException e){
				throw new NullPointerException(e.getMessage());
			}
		}
		return retval;
	}

	/**
	 * @return the alwaysCaptured
	 */
	public boolean getAlwaysCaptured() {
		return alwaysCaptured;
	}

	/**
	 * @param alwaysCaptured the alwaysCaptured to set
	 */
	public void setAlwaysCaptured(boolean alwaysCaptured) {
		this.alwaysCaptured = alwaysCaptured;
	}

	/**
	 * @return the alwaysWatching
	 */
	public boolean getAlwaysWatching() {
		return alwaysWatching;
	}

	/**
	 * @param alwaysWatching the alwaysWatching to set
	 */
	public void setAlwaysWatching(boolean alwaysWatching) {
		this.alwaysWatching = alwaysWatching;
	}


	/**
	 * @return the noDelimiters
	 */
	public boolean getNoDelimiters() {
		return noDelimiters;
	}


	/**
	 * @param noDelimiters the noDelimiters to set
	 */
	public void setNoDelimiters(boolean noDelimiters) {
		this.noDelimiters = noDelimiters;
	}
}//end class JKPropertyValues
