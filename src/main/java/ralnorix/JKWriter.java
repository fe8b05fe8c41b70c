/*
 * Writes a debugging run's output to three files: a plain-text log, an HTML results table, and a
 * file of call lines for a JUnit test. Log lines and table fragments are queued and then flushed
 * by reopening the file in append mode for each entry. The log flushes once ten entries wait or
 * when clearWriterLog is called, the table whenever a row's last column arrives. Rows are built by
 * calling results for each column in jkf's order, and closeResults ends the table.
 */
package ralnorix;

import com.sun.jdi.connect.Connector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;

import ralnorix.JKFormat.JKClassType;
import ralnorix.JKFormat.JKCol;
import ralnorix.JKFormat.JKSuspect;

public class JKWriter {
	/**
	 * Paths are joined with '/' from the constructor's directory and file names.
	 */
	File loglocation;
	File outlocation;
	File junitlocation;
	
	/**
	 * Each queued string becomes its own line when flushed: event-tagged log text in logQueue,
	 * HTML fragments in outQueue.
	 */
	Queue<String> logQueue;
	Queue<String> outQueue;
	JKFormat jkf;
	/**
	 * Only read into the log prefix; callers advance it through setEventNumber.
	 */
	int eventNumber;
	
	/**
	 * Row background colours, picked by the colour code in the private results method.
	 */
	final String headerColor = new String("#CCCC33");
	final String delimiterRowColor = new String("#FFFF66");
	final String watchRowColor = new String("#DAE1DF");
	final String exceptionRowColor = new String("#FF0000");
	final String highlightValueRowColor = new String("#3399FF");
	
	/**
	 * mkdir creates only the last level of each directory path. The log opens in append mode so
	 * earlier runs are kept, while the results file is truncated; both opens fail here rather than
	 * on the first write. The header row, a CurrTimeMS cell plus one cell per jkf column, is
	 * written at once.
	 */
	public JKWriter(String dirName, String outDirName, String logFileName, 
			String outFileName, JKFormat.JKShow show) throws IOException, SecurityException{
		//process arguments
		jkf = new JKFormat(show);
		eventNumber = 0;
		try{
			//make dir on location    
			new File(dirName).mkdir();
			new File(outDirName).mkdir();
		} catch(SecurityException e){
			System.err.println("Could not find or create output and log directories: " + e.getMessage());
			throw new SecurityException(e.toString());
		}
		loglocation = new File(dirName + "/" + logFileName);
		System.out.println(loglocation);
		try{
			FileWriter fw = new FileWriter(loglocation, true);
			fw.close();
		} catch(IOException e){
			System.err.println("Could not open log file: " + e.getMessage());
			throw new IOException(e.toString());
		}
		outlocation = new File(outDirName + "/" + outFileName);
		System.out.println(outlocation);
		try{
			FileWriter fw = new FileWriter(outlocation, false);
				fw.close();
		} catch(IOException e){
			System.err.println("Could not open results file: " + e.getMessage());
			throw new IOException(e.toString());
		}
		//initialize queue
		logQueue = new LinkedList<String>();
		outQueue = new LinkedList<String>();
		outQueue.offer("<table border=1>\n");
		//create header row
		outQueue.offer("<tr bgcolor=" + headerColor + ">");
		outQueue.offer("<th>CurrTimeMS</th>\n");
		for(Iterator<JKCol> it = jkf.getCols().iterator(); it.hasNext();){
			outQueue.offer("<th>" + it.next().toString() + "</th>");
		}
		outQueue.offer("</tr>\n");
		writeOutToFile();
		
		// Only the path is set here; junitwriter creates or appends to the file on first use.
		junitlocation = new File(outDirName + "/" + "junittest.java");
		
	} // end constructor
	
	/**
	 * Formats one call, so method foo with params 1 and x gives foo(1,x); plus a newline, appends
	 * it to junittest.java and returns that text; write errors are only printed and the text is
	 * still returned.
	 */
	protected String junitwriter(String method, List<String> params)
	{
		boolean isFirst = true;
		StringBuffer sb = new StringBuffer(method);
		sb.append("(");
		
		for(Iterator<String> it = params.iterator(); it.hasNext();)
		{
			if(isFirst == false)
				sb.append(",");
			else
				isFirst = false;
			sb.append(it.next());
		}
		sb.append(");");
		sb.append("\n");
		
		try{
			FileWriter fw = new FileWriter(junitlocation, true);
			BufferedWriter jkbw = new BufferedWriter(fw);
			jkbw.write(sb.toString());
			jkbw.close();
		} catch(IOException e){
			System.err.println("IOException writing to junit file: " + e.getMessage());
		} catch(NoSuchElementException e){
			System.err.println("NoSuchElementException writing to junit file: " + e.getMessage());
		}
		return sb.toString();
	}
	
	protected void writer(String str){
		writer(str, false);
	}
	
	//does not write to out file, simply writes information to log
	protected void writer(String str, boolean toSysOut){
		if(toSysOut == true)
			System.out.println(str);
		// The event number is fixed when the entry is queued; the log flushes at ten waiting
		// entries, so up to nine stay in memory until the next flush or clearWriterLog.
		logQueue.offer("Event: " + getEventNumber() + ": " + str);
		if(logQueue.size() > 9 ){
			writeLogToFile();
		}
	}
	
	protected void clearWriterLog(){
		writeLogToFile();
	}
	
	/**
	 * Only CAPTURE gets a label and a colour code: DELIMITER 0 and CAPTURE 2 both draw delimiter
	 * rows, WATCH 1 a watched row; colour matters only when CAPTURE is jkf's first column.
	 */
	protected void results(JKCol jcl, String str, JKClassType c){
		if(jcl == JKCol.CAPTURE){
			if(c == JKClassType.DELIMITER)
				results(jcl, "Delimiter", 0);
			else if(c == JKClassType.CAPTURE)
				results(jcl, "Caught: " + str, 2);
			else if(c == JKClassType.WATCH)
				results(jcl, "Watching: " + str, 1);
		} else {
			results(jcl, str);
		}
	}
	
	/**
	 * Colour here comes from the suspect: EXCEPTION gives the red code 3, anything else the
	 * highlight code 4.
	 */
	protected void results(JKCol jcl, String str, JKClassType c, JKSuspect suspect){
		if(jcl == JKCol.CAPTURE){
			if(c == JKClassType.DELIMITER){
				if(suspect == JKSuspect.EXCEPTION)
					results(jcl, "Delimiter", 3);
				else
					results(jcl, "Delimiter", 4);
			} else if(c == JKClassType.CAPTURE){
				if(suspect == JKSuspect.EXCEPTION)
					results(jcl, "Caught: " + str, 3);
				else
					results(jcl, "Caught: " + str, 4);
			} else if(c == JKClassType.WATCH){
				if(suspect == JKSuspect.EXCEPTION)
					results(jcl, "Watching: " + str, 3);
				else
					results(jcl, "Watching: " + str, 4);
			}
		} else {
			results(jcl, str);
		}
	}
	
	protected void results(JKCol jcl, String str){
		results(jcl, str, 0);
	}
		
	
	/**
	 * Columns must arrive in jkf's order: the first opens a row with its colour, a timestamp cell
	 * under CurrTimeMS and its value, middle ones append a cell, and the last closes the row and
	 * flushes it. A null value prints as null except in the last column.
	 */
	private void results(JKCol jcl, String str, int color){
		//color 1: watched row, 3: exception row, 4: highlighted value row,
		//anything else: delimiter row
		Calendar cal = Calendar.getInstance();
		jkf.setLastUsedCol(jcl);
		if(jcl == jkf.getFirst()){
			if(color == 1){
				//str is already set to the right value
				outQueue.offer("<tr bgcolor=" + watchRowColor + ">");
			} else if(color == 3){
				//it is an exception of some sort
				outQueue.offer("<tr bgcolor=" + exceptionRowColor + ">");
			} else if(color == 4){
				//highlight the value column
				outQueue.offer("<tr bgcolor=" + highlightValueRowColor + ">");
			} else{
				outQueue.offer("<tr bgcolor=" + delimiterRowColor + ">");
			}
			// Calendar.MONTH is zero-based, hence the +1. HOUR_OF_DAY is the 24-hour clock, and
			// nothing is zero-padded, so 2:05 PM prints as 14:5.
			outQueue.offer("<td>" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + 
					"-" + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + "</td>\n<td>" + str + "</td>");
		} else if(jcl == jkf.getLast()){
			//if str is null at this point, simply make it an empty value
			if(str != null){
				outQueue.offer("<td>" + str + "</td>");
			} else {
				outQueue.offer("<td></td>");
			}
			outQueue.offer("</tr>\n");
			writeOutToFile();
		} else {
			outQueue.offer("<td>" + str + "</td>");
		}
		//else continue filling the buffer
		
	}
	
	/**
	 * A row still missing its last column is flushed with its open cells before the closing tag.
	 */
	protected void closeResults(){
		outQueue.offer("</table>\n");
		writeOutToFile();
	}
	
	private void writeLogToFile(){
		// Clearing the queue on error is what ends the loop, because a failed open leaves the
		// current entry in the queue.
		while(!logQueue.isEmpty()){
			FileWriter fw;
			try{
				fw = new FileWriter(loglocation, true);
				BufferedWriter jkbw = new BufferedWriter(fw);
				String temp = logQueue.remove();
				jkbw.write(temp + "\n");
				jkbw.close();
				} catch(IOException e){
					System.err.println("IOException writing to log file: " + e.getMessage());
					logQueue.clear();
				} catch(NoSuchElementException e){
					System.err.println("NoSuchElementException writing to log file: " + e.getMessage());
					logQueue.clear();
				}
		}
	}
	
	/**
	 * Same per-entry scheme for the results table; an error drops every queued fragment, partial
	 * row included.
	 */
	private void writeOutToFile(){
		while(!outQueue.isEmpty()){
			FileWriter fw;
			try{
				fw = new FileWriter(outlocation, true);
				BufferedWriter jkbw = new BufferedWriter(fw);
				String temp = outQueue.remove();
				jkbw.write(temp + "\n");
				jkbw.close();
				} catch(IOException e){
					System.err.println("IOException writing to out file: " + e.getMessage());
					outQueue.clear();
				} catch(NoSuchElementException e){
					System.err.println("NoSuchElementException writing to out file: " + e.getMessage());
					outQueue.clear();
				}
		}
	}
	//prints arguments or some other map to file
	@SuppressWarnings("rawtypes")
	protected void writeArgs(Map m){
		for(Iterator it = m.keySet().iterator(); it.hasNext();){
			String temp = (String)it.next();
			writer(temp + ' ' + ((Connector.Argument)(m.get(temp))).value());
		}
	}
	
	//put any values to go to out file with these calls
	protected void setOutputVal(JKCol col, String val){
		jkf.setJKColVal(col, val);
	}
	
	protected String getOutputVal(JKCol col){
		return jkf.getJKColVal(col);
	}
	//counter for events
	protected int getEventNumber() {
		return eventNumber;
	}

	protected void setEventNumber(int eventNumber) {
		this.eventNumber = eventNumber;
	}
}
