/*
 * Drives a JDI debugging session over a target VM. processLoop resumes the VM, takes event sets
 * from its queue and sends each event to a handler chosen by event type and the configured show
 * mode (method, line or field). The handlers use JKMirrors matching and the propVals settings to
 * decide whether an event belongs to the capture, watch or delimiter class, start or delete step
 * requests and field modification watchpoints to follow execution, and compare captured values.
 * Results reach the JKWriter in two steps: column values are staged with setOutputVal, then the
 * write*Row methods emit a row through results, reading LINE and FIELD back from the staged
 * values. State kept between events is the inCapture flag, set by each capture comparison and read
 * by the watch tests, plus inWatchFields and the per-set delRecorded and methRecorded flags.
 */
package ralnorix;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongValue;
import com.sun.jdi.NativeMethodException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VMMismatchException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.DuplicateRequestException;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.ModificationWatchpointRequest;
import com.sun.jdi.request.StepRequest;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import ralnorix.JKFormat.JKCWatch;
import ralnorix.JKFormat.JKClassType;
import ralnorix.JKFormat.JKCol;
import ralnorix.JKFormat.JKShow;
import ralnorix.JKFormat.JKSuspect;

public class JKHandler {		
	
	/**
	 * Static, so every instance shares one writer and each constructor call replaces it for all of
	 * them; every row and every log line in this class goes through it.
	 */
	static JKWriter writ = null;
	/**
	 * Does the class, method and thread matching for the handlers and creates the step and
	 * field-watch requests; built in the constructor from the same VM, writer, verbosity and
	 * properties.
	 */
	JKMirrors jkm = null;
	JKPropertyValues propVals = null;
	VirtualMachine vMach = null;	
	/**
	 * Logging threshold: each log call in this class fires only when verbos exceeds a fixed level
	 * between 1 and 4.
	 */
	int verbos = 0;	
	/**
	 * Incremented once for each delimiter row written, in all three show modes.
	 */
	int count = 0;
	/**
	 * inCapture takes the result of each capture comparison and gates most watch rows;
	 * inWatchFields stops field watchpoints from being registered again; delRecorded and
	 * methRecorded are cleared for each event set, so a set gives at most one delimiter row and
	 * one method-view watch row.
	 */
	boolean inCapture = false, inWatchFields = false, delRecorded = false, methRecorded = false;
	
	//Constructor
    public JKHandler(VirtualMachine parmVMach, JKWriter writList, int verbosity, JKPropertyValues propVal) {
    	// Only stores references and builds JKMirrors; nothing is read from the VM until
    	// processLoop runs.
    	writ = writList; 
    	verbos = verbosity;
    	propVals = propVal;
    	vMach = parmVMach;
        jkm = new JKMirrors(vMach, writ, verbos, propVals);    	
    }       
    
    /**
     * Prints the zero-based index of the event about to be handled to standard output, apart from
     * the writer's own log.
     */
    private void eventNumberWriter(int count) {
    	System.out.print("event: " + count + "\n");
	}

    /**
     * Runs until max events have been handled, the queue wait is interrupted, or the VM
     * disconnects or dies. The limit is counted in events but checked only before each set is
     * taken, so a set is always finished: with a max of 10, 9 events handled and a set of 3
     * arriving, the loop stops at 12.
     */
    protected void processLoop() throws InterruptedException {    	    	
    	
    	int evtCount = 0;
    	JKShow show = propVals.getShow();
        
    	//Resume what was frozen by suspendMode parm
    	vMach.resume();
        EventQueue queue = vMach.eventQueue();
        int max = propVals.getMax_events();
        
        if (verbos > 3) writ.writer("processLoop: Setting queue for capture value as blank and line value as blank");    	
        // Both staged columns start blank, so the first rows written do not carry values already
        // held by the writer.
        writ.setOutputVal(JKCol.CAPTURE,"");
        writ.setOutputVal(JKCol.LINE,"");
        
        if (verbos > 1) writ.writer("processLoop: Running in show mode: " + show.toString(), true);
        
    	// At the highest verbosity, lists the class-prepare and method-entry requests already
    	// registered, before any event is read.
    	if (verbos > 4) {
    		List<ClassPrepareRequest> classes = vMach.eventRequestManager().classPrepareRequests();
    		writ.writer("processLoop: ClassPrepares set: " + classes.size());
    		for (Iterator<ClassPrepareRequest> iterCR = classes.iterator(); iterCR.hasNext();) {
    			ClassPrepareRequest cpR = iterCR.next();
    			writ.writer("processLoop: Class Prepare Request: " + cpR.toString());
    		}
    		List<MethodEntryRequest> meths = vMach.eventRequestManager().methodEntryRequests();
    		writ.writer("Methods set: " + meths.size());
    		for (Iterator<MethodEntryRequest> iterMR = meths.iterator(); iterMR.hasNext();) {
    			MethodEntryRequest mER = iterMR.next();
    			writ.writer("processLoop: Method Entry Request: " + mER.toString());
    		}
    	}
                
        while(evtCount < max) {
        	if (verbos > 2) writ.writer("processLoop: Processing new EventSet. Events processed: " + evtCount);
            
        	EventSet eventSet = null;
            try {
            	// Blocks until the VM posts the next event set.
            	eventSet = queue.remove();
            } catch(InterruptedException iex) {
            	writ.writer("processLoop: InterruptedException: " + iex.getMessage());
            	// Interruption is caught here, so processLoop returns normally instead of
            	// throwing.
            	break;
            } catch(VMDisconnectedException discEx) {
            	writ.writer("processLoop: VMDisconnected");
                break;
            }
            // Cleared for each set, so the delimiter check and the method-view watch check can
            // fire once more in the new set.
            delRecorded = false;
            methRecorded = false;
            // Every event is counted and numbered before dispatch, including events that no branch
            // below handles.
            for (Event event : eventSet) {            	            	
            	this.eventNumberWriter(evtCount);                	                
                evtCount++;                                    
                // The writer gets the one-based number: the first event prints 0 on the console
                // and is numbered 1 here.
                writ.setEventNumber(evtCount);

                // Returns at once, without resuming the set or writing the exit line.
                if ((event instanceof VMDeathEvent) || (event instanceof VMDisconnectEvent)) {
                	return;
                }
                //ClassPrepareEvent
                else if (event instanceof ClassPrepareEvent) {
                	// Class-prepare and exception events are handled in every show mode; each
                	// remaining branch pairs one show mode with one event type, and any other
                	// combination is skipped without output.
                	classPrepHandler(event);
                } //ExceptionEvent
                else if (event instanceof ExceptionEvent) {
                	exceptionHandler(event, show);
                } //ModificationWatchpoint
                else if ((show == JKShow.METHOD) && (event instanceof ModificationWatchpointEvent)) {
                	modWatchShowMethodHandler(event);
                } //MethodEntryEvent
                else if ((show == JKShow.METHOD) && (event instanceof MethodEntryEvent)) {
                	methEntryShowMethodHandler(event);                	
                } //MethodExitEvent
                else if ((show == JKShow.METHOD) && (event instanceof MethodExitEvent)) {
                	methExitShowMethodHandler(event);                	                	
                } //StepEvent
                else if ((show == JKShow.METHOD) && (event instanceof StepEvent)) {
                	stepShowMethodHandler(event);
                } //ModificationWatchpointEvent
                else if ((show == JKShow.LINE) && (event instanceof ModificationWatchpointEvent)) {
                	modWatchShowLineHandler(event);                	
                } //MethodEntryEvent
                else if ((show == JKShow.LINE) && (event instanceof MethodEntryEvent)) {                	
                	methEntryShowLineHandler(event);                	            	
                } //MethodExitEvent
                else if ((show == JKShow.LINE) && (event instanceof MethodExitEvent)) {
                	methExitShowLineHandler(event);                	            	               
                } //StepEvent
                else if ((show == JKShow.LINE) && (event instanceof StepEvent)) {
                	stepShowLineHandler(event);                   
                } //ModificationWatchpointEvent
                else if ((show == JKShow.FIELD) && (event instanceof ModificationWatchpointEvent)) {
                	modWatchShowFieldHandler(event);                	
                } //MethodEntryEvent
                else if ((show == JKShow.FIELD) && (event instanceof MethodEntryEvent)) {
                	methEntryShowFieldHandler(event);                	                	
                } //MethodExitEvent
                else if ((show == JKShow.FIELD) && (event instanceof MethodExitEvent)) {
                	methExitShowFieldHandler(event);                	                	
                } //StepEvent
                else if ((show == JKShow.FIELD) && (event instanceof StepEvent)) {   
                	stepShowFieldHandler(event);                	
                }                                    
            }            
            // Resumes the threads this event set suspended, after all its events have been
            // handled.
            eventSet.resume();
        }
        // Reached only when the limit is hit or the queue wait ended through interruption or
        // disconnection.
        writ.writer("Exiting....", true);
    }    
    
    /**
     * Looks at each newly prepared class. The only action it takes is adding a watch on the
     * configured capture field, when the class is the capture class and capture mode is FIELD; the
     * other branches only log. The capture test comes first, so a class that also matches watch or
     * delimiter is handled as capture.
     */
    private void classPrepHandler(Event event) {
    	ClassPrepareEvent classPrepEvent = (ClassPrepareEvent) event;

    	//Is this the capture class?
    	if (jkm.isClassType(classPrepEvent, JKClassType.CAPTURE)) {
    		if (verbos > 1) writ.writer("Caught capture class for prepare: " + classPrepEvent.referenceType().name());
    		//In field capture mode, set a watch on the capture field
    		if (propVals.getCapturemode() == JKCWatch.FIELD) {
    			if (verbos > 1) writ.writer("Adding field watch for capture class");
    			this.addFieldWatch(event, propVals.getCaptureFieldName());
    		}
    	} else if (inCapture && jkm.isClassType(classPrepEvent, JKClassType.WATCH)) {
    		//Is this the Watch class and we've hit the capture?
    		if (verbos > 1) writ.writer("Processing watch class within capture domain for class: " + classPrepEvent.referenceType().name());
    	} else if (jkm.isClassType(classPrepEvent, JKClassType.DELIMITER)) {
    		if (verbos > 1) writ.writer("Found delimiter class: " + classPrepEvent.referenceType().name());
    		//Delimiter handled in method show (global booleans)
    	} else {
    		if (verbos > 4) writ.writer("unprocessed ClassPrepareEvent: " + classPrepEvent.referenceType().name());
    	}
    }

    /**
     * Writes an exception row shaped for the current show mode when the event lies in the capture,
     * watch or delimiter class, tried in that order, so the first kind that matches labels the
     * row. Any other exception is only logged, and only at verbosity above 4.
     */
    private void exceptionHandler(Event event, JKShow show) {
    	

		if (event != null) {			
			ExceptionEvent exEvt = (ExceptionEvent)event;                
		
			//Is this the capture class?
			if (jkm.isClassType(exEvt, JKClassType.CAPTURE)) {    			
				if (verbos > 3) writ.writer("ExceptionEvent within capture class");

				if (show == JKShow.METHOD) {
					this.writeMethodExceptionRow(exEvt, JKClassType.CAPTURE);
				} else if (show == JKShow.LINE) {
					this.writeLineExceptionRow(exEvt, JKClassType.CAPTURE);
				} else if (show == JKShow.FIELD) {
					this.writeFieldExceptionRow(exEvt, JKClassType.CAPTURE);
				}
			} else if (jkm.isClassType(exEvt, JKClassType.WATCH)) {
				if (verbos > 3) writ.writer("ExceptionEvent within watch class");

				if (show == JKShow.METHOD) {
					this.writeMethodExceptionRow(exEvt, JKClassType.WATCH);
				} else if (show == JKShow.LINE) {
					this.writeLineExceptionRow(exEvt, JKClassType.WATCH);
				} else if (show == JKShow.FIELD) {
					this.writeFieldExceptionRow(exEvt, JKClassType.WATCH);
				}        
			} else if (jkm.isClassType(exEvt, JKClassType.DELIMITER)) {
				if (verbos > 3) writ.writer("ExceptionEvent within delimiter class");

				if (show == JKShow.METHOD) {
					this.writeMethodExceptionRow(exEvt, JKClassType.DELIMITER);
				} else if (show == JKShow.LINE) {
					this.writeLineExceptionRow(exEvt, JKClassType.DELIMITER);
				} else if (show == JKShow.FIELD) {
					this.writeFieldExceptionRow(exEvt, JKClassType.DELIMITER);
				}        
			} else {
				if (verbos > 4) {
					//Uncaught exceptions have no catch location
					if (exEvt.catchLocation() != null) {
						writ.writer("ExceptionEvent: " + exEvt.exception().referenceType().name() + " : " + 
								exEvt.catchLocation().method() + ":" + exEvt.catchLocation().lineNumber());
					} else {
						writ.writer("ExceptionEvent: " + exEvt.exception().referenceType().name() + " : uncaught");
					}
				}
			}
			
			//In capture class, there should be no more steps
			if (jkm.isClassType(exEvt, JKClassType.CAPTURE)) {    			            					
				// Deleting the step requests also blanks the staged METHOD column, through
				// deleteAllStepRequests.
				this.deleteAllStepRequests(exEvt);
			}		
		}                    
    }

    //Mod Watch
    private void modWatchShowMethodHandler(Event event) {

    	// Handles a change to the capture field in method view. The capture test passes here only
    	// when capture mode is not VARIABLE and always-captured is off.
    	ModificationWatchpointEvent modWatchEvent = (ModificationWatchpointEvent) event;
    	//Is this the capture class?
    	if (this.isCaptureTestable(modWatchEvent)) {                            
    		if (verbos > 3) writ.writer("Hit ModificationWatchpointEvent for capture class");

    		// The comparison result replaces inCapture, so writing a non-matching value to the
    		// field ends a capture domain opened earlier.
    		setInCapture(this.handleModificationWatchpointEvent(modWatchEvent, JKClassType.CAPTURE));

    		//If it matches, will write the table; since modifying just a watch within the event   			    		    		
    		if (inCapture) {
    			if (verbos > 3) writ.writer("For ModificationWatchpointEvent, in capture domain, will write capture method row");
    			//Will write the Capture, Class, and Method
    			this.writeMethodRow(modWatchEvent, JKClassType.CAPTURE);
    		}
    	} else {
    		if (verbos > 4) writ.writer("unprocessed ModificationWatchpointEvent");
    	}                       

    }

    //Enter method
    private void methEntryShowMethodHandler(Event event) {
    	// Runs three independent checks on one entry, so a single event can give a delimiter row,
    	// restart stepping in the capture method and give a watch row.
    	MethodEntryEvent methEntryEvent = (MethodEntryEvent) event;
    	if (verbos > 4) writ.writer("Will test for delimiter, method: " + methEntryEvent.method().name());
    	if (this.isDelimiter(methEntryEvent)) {
    		if (verbos > 2) writ.writer("Hit delimiter class: " + propVals.getDelimiterClassName() + " and method: " + methEntryEvent.method().name() + " " + propVals.getDelimiterMethodName() +  ", will write delimiter method row");            			            		             			            							
    		count++;
    		this.writeMethodRow(methEntryEvent, JKClassType.DELIMITER);
    		delRecorded = true;
    	}

    	if (verbos > 4) writ.writer("Will test for capture, method: " + methEntryEvent.method().name());
    	if (this.isCaptureTestable(methEntryEvent)) {
    		if (verbos > 2) writ.writer("Hit capture class and method: " + methEntryEvent.method().name());

    		// Starts stepping through the capture method, so the following step events can compare
    		// the capture variable.
    		this.handleStepMethodEntryEvent(methEntryEvent, propVals.getCaptureMethodName(), JKClassType.CAPTURE);                    			            	    						    	    			    			

    	}

    	if (verbos > 4) writ.writer("Will test for watch, method: " + methEntryEvent.method().name());
    	// With showMethod true, a watch-class method matches on its class alone once in capture,
    	// without the method-name test.
    	if (this.isWatchable(methEntryEvent, true)) {
    		if (verbos > 2) writ.writer("Hit watch class method, will write method row: " + methEntryEvent.method().name());            			            	

    		this.writeMethodRow(methEntryEvent, JKClassType.WATCH);
    		// Blocks further method-view watch rows until the next event set.
    		methRecorded = true;
    	}
    }

    //Leave method
    private void methExitShowMethodHandler(Event event) {
    	// Leaving the capture method ends stepping and blanks the staged METHOD column; other
    	// exits are only logged.
    	MethodExitEvent exitEvent = (MethodExitEvent) event;    	

    	//Is this the capture class?
    	if (this.isCaptureTestable(exitEvent)) {
    		if (verbos > 4) writ.writer("Capture class MethodExitEvent, deleting all step requests: " + exitEvent.method().name());            			

    		this.deleteAllStepRequests(exitEvent);
    	} else {
    		if (verbos > 4) writ.writer("unprocessed MethodExitEvent: " + exitEvent.method().name());
    	}
    }

    //Step method
    private void stepShowMethodHandler(Event event) {
    	// Each step inside the capture method compares the configured local variable against the
    	// capture values.
    	StepEvent stepEvent = (StepEvent) event;   			    		

		//Is this the capture class?
		if (this.isCaptureTestable(stepEvent)) {
			if (verbos > 3) writ.writer("StepEvent within capture class and method");

			// A failed frame or variable read, or a mismatch, sets inCapture false.
			setInCapture(this.handleCaptureStepEvent(stepEvent, propVals.getCaptureVariableName()));

			//Once the capture value is matched, no more steps are needed
			if (inCapture) this.deleteAllStepRequests(event);

		} else {
			if (verbos > 4) writ.writer("unprocessed StepEvent");
		}
    }

    //Mod Watch
    private void modWatchShowLineHandler(Event event) {
    	// Same capture test and comparison as method view, but the row written also carries a LINE
    	// column.
    	ModificationWatchpointEvent modWatchEvent = (ModificationWatchpointEvent) event;   			    		

    	//Is this the capture class?
    	if (this.isCaptureTestable(modWatchEvent)) {                            
    		if (verbos > 3) writ.writer("Hit ModificationWatchpointEvent for captureclass");

    		setInCapture(this.handleModificationWatchpointEvent(modWatchEvent, JKClassType.CAPTURE));

    		//If it matches, will write the table    			    		    		
    		if (inCapture) {
    			// LINE is blanked before writeLineRow because that writer reads the staged LINE
    			// value, which may still hold the last stepped line.
    			if (verbos > 3) writ.writer("For ModificationWatchpointEvent, in capture domain, will " +
    					"set queue for line as blank and will write capture line row");
    			//Since we're showing lines, may not always have a method (constructors, fields, setters, getters, etc.)
    			writ.setOutputVal(JKCol.LINE,"");
    			//Will write the Capture, Class, Method, and Line
    			this.writeLineRow(modWatchEvent, JKClassType.CAPTURE);
    		}
    	} else {
    		if (verbos > 4) writ.writer("unprocessed ModificationWatchpointEvent");
    	}                   
    }

    //Enter Method
    private void methEntryShowLineHandler(Event event) {
    	// The delimiter check is independent, but the capture and watch checks are exclusive: an
    	// entry into the capture method never starts watch stepping, even if it would also pass
    	// the watch test.
    	MethodEntryEvent methEntryEvent = (MethodEntryEvent) event;

    	if (this.isDelimiter(methEntryEvent)) {
    		if (verbos > 2) writ.writer("Hit delimiter class: " + propVals.getDelimiterClassName() + " and method: " + methEntryEvent.method().name() + " " + propVals.getDelimiterMethodName() +  ", will set queue for line as blank and will write delimiter line row");

    		count++;                			           		             			
    		// Blanked so the delimiter row, which reads the staged LINE, does not show a line from
    		// earlier stepping.
    		writ.setOutputVal(JKCol.LINE,"");
    		this.writeLineRow(methEntryEvent, JKClassType.DELIMITER);                 			                		             			            							
    		delRecorded = true;
    	}

    	if (this.isCaptureTestable(methEntryEvent)) {                  		
    		if (verbos > 2) writ.writer("Hit capture class and method: " + methEntryEvent.method().name());

    		this.handleStepMethodEntryEvent(methEntryEvent, propVals.getCaptureMethodName(), JKClassType.CAPTURE);                    			            	    						    	    			    			                			

    	} else if (this.isWatchable(methEntryEvent, false)) {
    		if (verbos > 2) writ.writer("Hit watch class and method, will set queue for line as blank: " + methEntryEvent.method().name());

    		// Staged LINE is cleared on entering a watch method; each later watch step stages its
    		// own line before its row.
    		writ.setOutputVal(JKCol.LINE,"");
    		// Starting watch stepping deletes every step request first, so any capture stepping in
    		// progress stops here.
    		this.handleStepMethodEntryEvent(methEntryEvent, propVals.getWatchMethodName(), JKClassType.WATCH);                			
    	} else {
    		if (verbos > 4) writ.writer("MethodEntryEvent not related to capture or watch: " + methEntryEvent.method().name());
    	}                    
    }

    //Exit Method
    private void methExitShowLineHandler(Event event) {
    	// Only exits from the capture method stop stepping; leaving a watch method keeps its step
    	// request in place.
    	MethodExitEvent exitEvent = (MethodExitEvent) event;    	
    	//Is this the capture class?
    	if (this.isCaptureTestable(exitEvent)) {
    		if (verbos > 4) writ.writer("Capture related MethodExitEvent, deleting all step requests: " + exitEvent.method().name());            			

    		this.deleteAllStepRequests(exitEvent);
    	} else {
    		if (verbos > 4) writ.writer("unprocessed MethodExitEvent: " + exitEvent.method().name());
    	}                    
    }

    //Step in method
    private void stepShowLineHandler(Event event) {
    	// A step can update the capture state and, as a separate test, write a watch row. The
    	// watch test checks class and method name only, so any step landing in the watch method
    	// writes a row, whatever inCapture holds.
    	StepEvent stepEvent = (StepEvent) event;

    	//Is this the capture class?
    	if (this.isCaptureTestable(stepEvent)) {
    		if (verbos > 3) writ.writer("StepEvent within capture class");                			
    		setInCapture(this.handleCaptureStepEvent(stepEvent, propVals.getCaptureVariableName()));
    	}                                         			    	
    	if (this.isWatchable(stepEvent)) {           		
    		if (verbos > 3) writ.writer("StepEvent within watch class, will write watch line row");                			
    		// Stages "line: N" for the current location, which writeLineRow then reads back.
    		this.handleWatchLineStepEvent(stepEvent); 

    		this.writeLineRow(stepEvent, JKClassType.WATCH);
    	} else {
    		if (verbos > 4) writ.writer("unprocessed StepEvent");
    	}
    }

    //Mod Watch
    private void modWatchShowFieldHandler(Event event) {
    	// Tests the event twice. As a capture-field change it may set inCapture and write a
    	// capture row. As a change to any field of the watch class it always writes a watch row,
    	// whose FIELD column holds the field name with old and new values.
    	ModificationWatchpointEvent modWatchEvent = (ModificationWatchpointEvent) event;   
    	if (verbos > 3) writ.writer("Entering modification watchpoint for: " + modWatchEvent.field().name());
    	//Is this the capture class?
    	if (this.isCaptureTestable(modWatchEvent)) {                            
    		if (verbos > 3) writ.writer("Hit ModificationWatchpointEvent for capture class");

    		setInCapture(this.handleModificationWatchpointEvent(modWatchEvent, JKClassType.CAPTURE));

    		//If it matches, will write the table (otherwise should not have gotten the mod watch)   			    		    		
    		if (inCapture) {
    			if (verbos > 3) writ.writer("For ModificationWatchpointEvent, in capture domain, will " +
    					"set queue for line as blank and will write capture method row");
    			//Since we're showing fields, may not always have a method (constructors, fields, setters, getters, etc.)
    			writ.setOutputVal(JKCol.LINE,"");
    			//Will write the Capture, Class, Method, Line and Field
    			this.writeFieldRow(modWatchEvent, JKClassType.CAPTURE);
    		}                    

    	}
    	//Watching fields so if we hit one, want it
    	if (this.isWatchable(modWatchEvent)) {
    		if (verbos > 3) writ.writer("Hit ModificationWatchpointEvent for watch class within capture domain, " +
    				"will queue field values and write watch field row");
    		//Put the new value in the output as the proxy for the method    		
    		writ.setOutputVal(JKCol.FIELD,"classmember: " + modWatchEvent.field().name() + 
    				" old=" + modWatchEvent.valueCurrent() + " new=" + modWatchEvent.valueToBe());

    		//Are we suspicious
    		if (this.suspectValue(modWatchEvent.valueToBe())) {
    			// A null new value counts as suspicious, as does zero or a string with any
    			// character that is not a letter or digit.
    			this.writeFieldRow(modWatchEvent, JKClassType.WATCH, JKSuspect.SUSPICIOUSVALUE);
    		} else {
    			this.writeFieldRow(modWatchEvent, JKClassType.WATCH);
    		}
    	}
    }

    //Enter Method
    private void methEntryShowFieldHandler(Event event) {
    	// Works like the line view, and the first qualifying watch-method entry also registers
    	// modification watchpoints for every field of the method's declaring type. inWatchFields
    	// keeps later entries from registering them again until the capture method exits.
    	MethodEntryEvent methEntryEvent = (MethodEntryEvent) event;   	 
    	if (verbos > 3) writ.writer("Entering method entry event: " + methEntryEvent.method().name());
    	if (this.isDelimiter(methEntryEvent)) {
    		if (verbos > 2) writ.writer("Hit delimiter class: " + propVals.getDelimiterClassName() + 
    				" and method: " + methEntryEvent.method().name() + " " + 
    				propVals.getDelimiterMethodName() +  ", will set queue for line as blank and " +
    				"will write delimiter field row");                			

    		count++;                			           		             			

    		writ.setOutputVal(JKCol.LINE,"");
    		// The delimiter row in field view carries the staged FIELD value as it stands when
    		// this entry arrives.
    		this.writeFieldRow(methEntryEvent, JKClassType.DELIMITER);
    		delRecorded = true;
    	}

    	if (this.isCaptureTestable(methEntryEvent)) {
    		if (verbos > 2) writ.writer("Hit capture class and method: " + methEntryEvent.method().name());

    		this.handleStepMethodEntryEvent(methEntryEvent, propVals.getCaptureMethodName(), JKClassType.CAPTURE);                    			            	    						    	    			    			                 			
    	} else if (this.isWatchable(methEntryEvent, false)) {
    		if (verbos > 2) writ.writer("Hit watch class and method, will set queue for line as blank: " + methEntryEvent.method().name());
    		writ.setOutputVal(JKCol.LINE,"");
    		this.handleStepMethodEntryEvent(methEntryEvent, propVals.getWatchMethodName(), JKClassType.WATCH);                			

    		if (!inWatchFields) {
    			this.addWatchModificationWatchpoints(methEntryEvent);                    			
    		}                    	                			
    	} else
    	{
    		if (verbos > 4) writ.writer("MethodEntryEvent not related to capture or watch: " + methEntryEvent.method().name());
    	}                    
    }

    //Exiting method
    private void methExitShowFieldHandler(Event event) {
    	// FIELD is blanked on every method exit, before the capture test, so field text from one
    	// method does not reach rows written after it returns.
    	MethodExitEvent exitEvent = (MethodExitEvent) event;
    	if (verbos > 3) writ.writer("Will set queue for field as blank, entering method exit event for: " + exitEvent.method().name());            			
    	writ.setOutputVal(JKCol.FIELD,"");    

    	//Is this the capture class?
    	if (this.isCaptureTestable(exitEvent)) {
    		if (verbos > 4) writ.writer("capture related MethodExitEvent, deleting all step requests: " + exitEvent.method().name());            			

    		this.deleteAllStepRequests(exitEvent);                    		
    		// Removes every modification watchpoint request held by the VM's request manager and
    		// clears inWatchFields, so the next watch entry registers them again.
    		this.deleteAllModificationWatchpoints(exitEvent);
    	} else {
    		if (verbos > 4) writ.writer("unprocessed MethodExitEvent: " + exitEvent.method().name());
    	}
    }

    //Step in method
    private void stepShowFieldHandler(Event event) {
    	// Capture steps update inCapture; watch-method steps write one field row for each non-null
    	// local, through handleWatchFieldStepEvent.
    	StepEvent stepEvent = (StepEvent) event;
    	if (verbos > 3) writ.writer("Step Event");
    	//Is this the capture class?
    	if (this.isCaptureTestable(stepEvent)) {
    		if (verbos > 3) writ.writer("StepEvent within capture class");                			
    		setInCapture(this.handleCaptureStepEvent(stepEvent, propVals.getCaptureVariableName()));

    	} 
    	if (this.isWatchable(stepEvent)) {           		
    		if (verbos > 3) writ.writer("StepEvent within watch class");

    		this.handleWatchFieldStepEvent(stepEvent); 
    	}                    	    	
    }


	/**
	 * True at most once per event set: only while no delimiter row has been recorded, and only for
	 * the delimiter class with a method name containing the configured delimiter method name.
	 * Matching is by substring, so a configured name of run also matches runAll.
	 */
	private boolean isDelimiter(MethodEntryEvent methEntryEvent) {
		if (!delRecorded) {
			//now matching on the method
			if(jkm.isClassType(methEntryEvent, JKClassType.DELIMITER) &&
					(this.contains(methEntryEvent.method().name(),propVals.getDelimiterMethodName()))) return true;
		}
		return false;
	}

	/**
	 * Same test for entry, exit and step events: only VARIABLE mode tests them, by capture class
	 * and method; in FIELD mode only the field's modification events test the capture.
	 */
	private boolean isCaptureTestable(MethodEntryEvent methEntryEvent) {
		boolean mode = false, clazz = false, method = false;

		if (jkm.isClassType(methEntryEvent, JKClassType.CAPTURE)) {
			clazz = true;
		}
		//If not C within WA, then order doesn't matter; else will build the event
		if (propVals.getCapturemode() == JKCWatch.VARIABLE) {
			//Only if capture mode is variable
			mode = true;
			if (jkm.isMethodName(methEntryEvent, JKClassType.CAPTURE)) {
				method = true;
			} 
		}
		
		// Outside VARIABLE mode this returns false before the shared test is consulted, so that
		// test's not-VARIABLE branch never applies to entry, exit or step events.
		return (mode && this.isCaptureTestable(mode,clazz,method));
	}

	/**
	 * Same rule as for entry events, applied when a method returns; in VARIABLE mode it needs both
	 * the capture class and the capture method name.
	 */
	private boolean isCaptureTestable(MethodExitEvent methExitEvent) {
		boolean mode = false, clazz = false, method = false;

		if (jkm.isClassType(methExitEvent, JKClassType.CAPTURE)) {
			clazz = true;
		}
		//If not C within WA, then order doesn't matter; else will build the event
		if (propVals.getCapturemode() == JKCWatch.VARIABLE) {
			//Only if capture mode is variable
			mode = true;
			if (jkm.isMethodName(methExitEvent, JKClassType.CAPTURE)) {
				method = true;
			} 
		}
		
		return (mode && this.isCaptureTestable(mode, clazz, method));
	}

	private boolean isCaptureTestable(StepEvent stepEvent) {
		boolean mode = false, clazz = false, method = false;

	
		if (jkm.isClassType(stepEvent, JKClassType.CAPTURE)) {
			clazz = true;
		}
		//If not C within WA, then order doesn't matter; else will build the event
		if (propVals.getCapturemode() == JKCWatch.VARIABLE) {
			//Only if capture mode is variable
			mode = true;
			if (jkm.isMethodName(stepEvent, JKClassType.CAPTURE)) {
				method = true;
			} 
		}
	
		return (mode && this.isCaptureTestable(mode, clazz, method));
	}

	/**
	 * Inverse of the entry, exit and step overloads. In VARIABLE mode the shared test would need a
	 * method match, which is always false here, so only non-VARIABLE mode with the capture class
	 * passes.
	 */
	private boolean isCaptureTestable(ModificationWatchpointEvent modWatchEvent) {
		boolean mode = false, clazz = false;

		//Only if capture mode is variable
		if (propVals.getCapturemode() == JKCWatch.VARIABLE) {
			mode = true;
		}	
		//Checking capture class
		if (jkm.isClassType(modWatchEvent, JKClassType.CAPTURE)) {
			clazz = true;
		}              		
		return (this.isCaptureTestable(mode, clazz, false));            	      	
	}

	/**
	 * Always-captured turns capture testing off. Otherwise the test passes when mode, class and
	 * method are all true, or when class is true and mode false. Example: VARIABLE mode in the
	 * capture class but in another method gives (true, true, false) and returns false.
	 */
	private boolean isCaptureTestable(boolean mode, boolean clazz, boolean method) {		
		//If we run always capture, then don't need this check
		if (propVals.getAlwaysCaptured()){
			return false;
		} else if (mode && clazz && method) {
			//If running within WA, then need mode, clazz, and method
			return true;
		} else {
			//If running class and not capture within WA, then can have any order and need clazz
			if (!mode && clazz) {
				return true;
			}        		
		}
		
		return false;
	}

	/**
	 * Tries rules in order and stops at the first that holds. methRecorded blocks everything, and
	 * it is only ever set in method view. Always-captured with always-watching accepts any method.
	 * Always-captured alone accepts a watch-class method when showMethod is set or its name
	 * matches. Always-watching accepts any method once in capture. Otherwise inCapture needs the
	 * watch class, plus the watch method name unless showMethod is set.
	 */
	private boolean isWatchable(MethodEntryEvent methEntryEvent, boolean showMethod) {

		//handling always captured and watch as boolean method outside of capture
		boolean clazz = jkm.isClassType(methEntryEvent, JKClassType.WATCH);
		//Now matching on method and class
		boolean method = jkm.isMethodName(methEntryEvent, JKClassType.WATCH);
		//If we've recorded this method no need to continue
		if (methRecorded) {
			return false;
		}
		
		//always watch for method and always watching out of capture only
		if (verbos > 4) writ.writer("Testing for always watching, always captured");
		if (propVals.getAlwaysCaptured() && propVals.getAlwaysWatching()) {
			return true;
		}
		//always watch for method
		if (verbos > 4) writ.writer("Testing for always captured");
		if (propVals.getAlwaysCaptured() && clazz && showMethod) {
			return true;
		}
		//always watch for method
		if (propVals.getAlwaysCaptured() && clazz && method) {
			return true;
		}
		if (verbos > 4) writ.writer("Testing for always watching");

		//always watch for method out of capture only
		if (propVals.getAlwaysWatching() && inCapture) {
			return true;
		}
		if (verbos > 4) writ.writer("Testing for inCapture");

		//inCapture for method
		if (inCapture && showMethod) { 
			if (clazz) {
				return true;
			}						
		} //only for capture within WA when viewing lines, fields 
		else if (inCapture){ 
			if (clazz && method) {
				return true;
			}						  			
		}
		return false;
	}

	/**
	 * Needs both the watch class and the watch method name; inCapture is not consulted.
	 */
	private boolean isWatchable(StepEvent stepEvent) {
		//Checking watch class
		if (jkm.isClassType(stepEvent, JKClassType.WATCH) && jkm.isMethodName(stepEvent, JKClassType.WATCH)) {
			return true;
		}

		return false;
	}

	/**
	 * Any field change in the watch class qualifies, whichever field it is and whatever the
	 * capture state.
	 */
	private boolean isWatchable(ModificationWatchpointEvent modWatchEvent) {
		//Checking watch class
		if (jkm.isClassType(modWatchEvent, JKClassType.WATCH)) {
			return true;
		}

		return false;
	}

	/**
	 * The event is cast to a class-prepare event, so only such events may be passed. JKMirrors
	 * adds the watch on the class just prepared, and a null field name adds nothing.
	 */
	protected void addFieldWatch(Event event, String fieldname) {
		ClassPrepareEvent classEvent = (ClassPrepareEvent) event;    
		//Gets the class that the field event sits in
		ReferenceType refType = classEvent.referenceType();                
		if (verbos > 2) writ.writer("ClassPrepare: " + refType.name());            		

		//Filter out anything that is null for the field name
		if (fieldname != null) jkm.addFieldWatch(refType, fieldname);

	}

	/**
	 * Stages the field's type name with the old and new values in FIELD, then compares the new
	 * value against the capture values; the caller stores the result in inCapture.
	 */
	protected boolean handleModificationWatchpointEvent(ModificationWatchpointEvent modWatchEvent, JKClassType calledFrom) {

		//Putting the two values in the Field column
		if (verbos > 2) writ.writer("handleModificationWatchpointEvent: will set queue for field to values");
		//Since we know of the field from the field event, will add it here			
		writ.setOutputVal(JKCol.FIELD, modWatchEvent.field().typeName()+
				" old=" + modWatchEvent.valueCurrent() + " new=" + modWatchEvent.valueToBe());

		//Does the new value match the capture value?
		boolean match = compareValues(modWatchEvent.valueToBe());
		if (match & verbos > 2) writ.writer("matched compare");
		return match;
	}

	/**
	 * Creates and enables one modification watchpoint request for each field of the entered
	 * method's declaring type.
	 */
	protected void addWatchModificationWatchpoints(MethodEntryEvent methEntryEvent) { 
		if (verbos > 2) writ.writer("addWatchModificationWatchpoints");

		EventRequestManager erm = methEntryEvent.virtualMachine().eventRequestManager();
		//Creating a modification watchpoint request for each field of the declaring class
		try {
			// JDI's allFields also returns inherited fields, so fields declared in superclasses
			// are watched as well.
			for (Field field : methEntryEvent.method().declaringType().allFields()) {
				if (verbos > 2) writ.writer("Field: " + field.typeName());            					
				ModificationWatchpointRequest mR = erm.createModificationWatchpointRequest(field);

				mR.setEnabled(true);     
			}            			

			// Set only after every field has a request; if either catch below runs, the flag stays
			// false.
			inWatchFields = true;
		} catch (ClassNotPreparedException cnpe) {
			writ.writer("addWatchModificationWatchpoints: ClassNotPreparedException: " + cnpe.getMessage());
		} catch (ObjectCollectedException oce) {
			writ.writer("addWatchModificationWatchpoints: ObjectCollectedException: " + oce.getMessage());
		}

	}

	/**
	 * Leaves no modification watchpoint request in the VM and lets addWatchModificationWatchpoints
	 * run again.
	 */
	protected void deleteAllModificationWatchpoints(Event event) {
		if (verbos > 3) writ.writer("deleteAllModificationWatchpoints");
		EventRequestManager erm = event.virtualMachine().eventRequestManager(); 
		erm.deleteEventRequests(erm.modificationWatchpointRequests());
		inWatchFields = false;
	}

	/**
	 * Order matters. JKMirrors is given the class and thread first, then all existing step
	 * requests are removed, since JDI allows only one pending step request per thread and another
	 * would raise DuplicateRequestException; only then is the new request added. CLASS and METHOD
	 * are restaged only when the add succeeds, and METHOD has already been blanked by the delete,
	 * so after a failed add it stays blank.
	 */
	protected void handleStepMethodEntryEvent(MethodEntryEvent methEntryEvent, String pMethod, JKClassType calledFrom) {
		if (verbos > 2) writ.writer("handleStepMethodEntryEvent for class: " + methEntryEvent.method().declaringType().name() + " and method: " + methEntryEvent.method().name());

		//Gets the request manager and sets the class & thread of the current (being stepped through) event
		EventRequestManager erm = methEntryEvent.virtualMachine().eventRequestManager(); 
		jkm.setClassThread(methEntryEvent, calledFrom);
		//Cleaning out any remaining steps already in place
		this.deleteAllStepRequests(methEntryEvent);
		
		
		try {
			jkm.addStepRequest(erm, calledFrom);

			if (verbos > 3) writ.writer("Will set queue for class to evaluated class and method to passed method");                	    			
			writ.setOutputVal(JKCol.CLASS, methEntryEvent.method().declaringType().name());
			writ.setOutputVal(JKCol.METHOD, pMethod);
		} catch (NullPointerException npe) {
			writ.writer("handleStepMethodEntryEvent: Tried passing null step method to create step request: " + npe.getMessage()) ;
		} catch (DuplicateRequestException dre) {
			writ.writer("handleStepMethodEntryEvent: DuplicateRequestException in create step request: " + dre.getMessage());
		} catch (IllegalArgumentException iae) {
			writ.writer("handleStepMethodEntryEvent: IllegalArgumentException in create step request: " + iae.getMessage());
		}

		if (verbos > 1) writ.writer("Added step request");                	
	}

	/**
	 * Removes every step request in the VM, not only the current thread's, and always blanks the
	 * staged METHOD column, so every caller, including exit and exception handling, clears METHOD
	 * as a side effect.
	 */
	private void deleteAllStepRequests(Event event) {		
		EventRequestManager erm = event.virtualMachine().eventRequestManager(); 

		List<StepRequest> reqs = erm.stepRequests();
		try {
			erm.deleteEventRequests(reqs);
		} catch (VMMismatchException vme) {
			writ.writer("deleteAllStepRequests: VMMismatchException: " + vme.getMessage());
		}
		if (verbos > 3) writ.writer("deleteAllStepRequests: remaining StepRequests: " + erm.stepRequests().size());

		if (verbos > 2) writ.writer("handleStepMethodExitEvent: Will set queue for method to blank");                		
		writ.setOutputVal(JKCol.METHOD, "");
	}

	/**
	 * Reads a named local from the top frame of the stepping thread and stages it in WATCH as "ID:
	 * value" for string, int and long values; a value of any other type leaves WATCH unchanged.
	 */
	protected void writeLocalVariable(StepEvent stepEvent, String variablename) {
		
		try {
			StackFrame stackFrame = stepEvent.thread().frame(0);   
			// visibleVariableByName looks only at variables in scope at the thread's current
			// location.
			Value mValue = stackFrame.getValue(stackFrame.visibleVariableByName(variablename));
			if (mValue instanceof StringReference) {
				StringReference value = (StringReference) mValue;
				if (verbos > 3) writ.writer("writeLocalVariable: will set queue for watch to evaluated");

				//Will set in the queue also for watching the sharing of an id between two methods 
				writ.setOutputVal(JKCol.WATCH, "ID: " + value.value());
			} else if (mValue instanceof IntegerValue) {
				IntegerValue value = (IntegerValue) mValue;
				if (verbos > 3) writ.writer("writeLocalVariable: will set queue for watch to evaluated");

				//Will set in the queue also for watching the sharing of an id between two methods 
				writ.setOutputVal(JKCol.WATCH, "ID: " + value.value());
			} else if (mValue instanceof LongValue) {
				LongValue value = (LongValue) mValue;
				if (verbos > 3) writ.writer("writeLocalVariable: will set queue for watch to evaluated");

				//Will set in the queue also for watching the sharing of an id between two methods 
				writ.setOutputVal(JKCol.WATCH, "ID: " + value.value());
			}	
		} catch (IncompatibleThreadStateException itse) {
			writ.writer("writeLocalVariable: IncompatibleThreadStateException: " + itse.getMessage());
		} catch (AbsentInformationException aie) {
			writ.writer("writeLocalVariable: AbsentInformationException: " + aie.getMessage());
		}
	}
	
	/**
	 * Every failure path returns false, and the step handlers pass that to setInCapture, so an
	 * unreadable frame or variable ends the capture domain just as a mismatch does.
	 */
	protected boolean handleCaptureStepEvent(StepEvent stepEvent, String variablename) {
		boolean match = false;
		Value variableValue = null;
		LocalVariable variable;

			//Ephemeral copy of the frame
			StackFrame stackFrame = null;
				
			if (verbos > 2) writ.writer("handleCaptureStepEvent starting");
			// Frame 0 is the top frame, the method the step landed in.
			try {
				//This should get the stack frame
				stackFrame = stepEvent.thread().frame(0);
			} catch(IncompatibleThreadStateException itse) {
				writ.writer("handleCaptureStepEvent: IncompatibleThreadStateException: " + itse.getMessage());
					
					return false;
				} catch (IndexOutOfBoundsException ioobe) {
					writ.writer("handleCaptureStepEvent: IndexOutOfBoundsException: " + ioobe.getMessage());
					return false;
				}
			
				if (verbos > 2) writ.writer("handleCaptureStepEvent has stack frame");
				
				try {
					//Finds the local variables based on the name passed
					variable = stackFrame.visibleVariableByName(variablename);
				} catch (NativeMethodException nme) {
					writ.writer("handleCaptureStepEvent: NativeMethodException: " + nme.getMessage());
					return false;
				} catch (InvalidStackFrameException isfe) {
					writ.writer("handleCaptureStepEvent: InvalidStackFrameException: " + isfe.getMessage());
					return false;
				} catch (AbsentInformationException aie) {
					writ.writer("handleCaptureStepEvent: AbsentInformationException: " + aie.getMessage());
					return false;
				}
				
				if (verbos > 2) writ.writer("handleCaptureStepEvent has local variables");
				
			    // A variable that is not visible at this location leaves the value null and the
			    // result false.
			    if(variable != null) {
			    	//If we find it, get the value
			    	try {
			    		variableValue = stackFrame.getValue(variable);
			    	} catch (IllegalArgumentException iae) {
			    		writ.writer("handleCaptureStepEvent: IllegalArgumentException: " + iae.getMessage());
			    		return false;
			    	} catch (InvalidStackFrameException isfe) {
			    		writ.writer("handleCaptureStepEvent: InvalidStackFrameException: " + isfe.getMessage());
			    		return false;
			    	}
			    }
				    // A null reference value also skips the comparison.
				    if (variableValue != null) {
				    	if (verbos > 2) writ.writer("handleCaptureStepEvent will try a compare");
				    	match = this.compareValues(variableValue);
				    }
		return match;
	}
	
	/**
	 * Stages only the line; the caller writes the row.
	 */
	protected void handleWatchLineStepEvent(StepEvent stepEvent) {
        //Putting the line number in the Line column
		Location eventLocation = stepEvent.location();
        if (verbos > 3) writ.writer("handleWatchLineStepEvent: will set queue for line to evaluated");
		// Where no line information exists JDI reports -1, written as "line: -1".
		writ.setOutputVal(JKCol.LINE, "line: " + eventLocation.lineNumber());
	}
                		
	/**
	 * Stages the line, then writes one field row for each visible local with a non-null value,
	 * restaging FIELD before each row. Example: a step with int locals a=1 and c=0 writes two
	 * rows, and the row for c is marked suspicious.
	 */
	protected void handleWatchFieldStepEvent(StepEvent stepEvent) {		           		
        //Putting the line number in the Line column
		Location eventLocation = stepEvent.location();
        if (verbos > 3) writ.writer("handleWatchFieldStepEvent: will set queue for line to evaluated");
		writ.setOutputVal(JKCol.LINE, "line: " + eventLocation.lineNumber());

		//Ephemeral copy of the frame
		StackFrame stackFrame = null;
		
        // visibleVariables throws AbsentInformationException when the class has no local-variable
        // debug information; the catch below logs it, and no rows are written for that step.
        try {
        	//This should get the stack frame
        	stackFrame = stepEvent.thread().frame(0);   	    			        	  		                	                
        	//Getting the local frames and their values
        	Map<LocalVariable, Value> m = stackFrame.getValues(stackFrame.visibleVariables());
			//Get the Mapped Set of values and convert it into an Iterable set for processing
			Set<Map.Entry<LocalVariable, Value>> se = m.entrySet();
			Iterator<Map.Entry<LocalVariable, Value>> it = se.iterator();
	    	//Iterates through values and filters our null fields
			while(it.hasNext()){
				Map.Entry<LocalVariable, Value> mE = it.next();
				if (mE.getValue() != null) {
	    			//Writing out the name of the local variable
					StringTokenizer st = new StringTokenizer(mE.getKey().toString());
					// Only the first whitespace-separated token of the variable's string form is
					// used as its name.
					if (st.hasMoreElements()) {
				        if (verbos > 3) writ.writer("handleWatchFieldStepEvent: Will set queue for local field values");
					    //Used for concat, so an extra column is not used instead to write out in the field
				        writ.setOutputVal(JKCol.FIELD,"local:" + st.nextToken() + "=" + mE.getValue().toString());
					}
	    			//Now writing out the value
			        if (verbos > 3) writ.writer("handleWatchFieldStepEvent: Will write watch field row");
			        
			        if (this.suspectValue(mE.getValue())) {
			        	this.writeFieldRow(stepEvent, JKClassType.WATCH, JKSuspect.SUSPICIOUSVALUE);
					} else {
						this.writeFieldRow(stepEvent, JKClassType.WATCH);
					}
				}
	    	} 
        } catch(IncompatibleThreadStateException itse) {      	        
    		writ.writer("handleWatchFieldStepEvent: IncompatibleThreadStateException: " + itse.getMessage());
		} catch(IndexOutOfBoundsException ioobe) {      	        
    		writ.writer("handleWatchFieldStepEvent: IndexOutOfBoundsException from either Map or String: " + ioobe.getMessage());
		} catch(AbsentInformationException aie) {      	        
    		writ.writer("handleWatchFieldStepEvent: AbsentInformationException: " + aie.getMessage());
		} catch(InvalidStackFrameException isfe) {      	        
    		writ.writer("handleWatchFieldStepEvent: InvalidStackFrameException: " + isfe.getMessage());
		} catch(IllegalArgumentException iae) {      	        
    		writ.writer("handleWatchFieldStepEvent: IllegalArgumentException: " + iae.getMessage());
		} catch (VMMismatchException vme) {
			writ.writer("handleWatchFieldStepEvent: VMMismatchException: " + vme.getMessage());
		}

	}
	
	/**
	 * Strings match when they contain the capture string; ints and longs must equal their own
	 * configured values. Any match stages the capture string in CAPTURE, even for a numeric match.
	 * Example: capture string 42 matches a value of order-42-b. Other value types, and null, never
	 * match.
	 */
	protected boolean compareValues(Value value) {		
		boolean match = false;
		if (verbos > 2) writ.writer("compareValues: comparing value: " + value + 
				" against: string=" + 
				propVals.getCaptureValueString() + " or long=" + 
				propVals.getCaptureValueLong() + " or int=" + propVals.getCaptureValueInt());

		if (value instanceof StringReference) {
			if(this.contains(((StringReference) value).value(), propVals.getCaptureValueString())) {
				if (verbos > 3) writ.writer("compareValues: will set queue for capture as passed");
				writ.setOutputVal(JKCol.CAPTURE, propVals.getCaptureValueString());
				match = true;
			}
		} else if (value instanceof IntegerValue) {
			// An int value is compared only with the int setting and a long value only with the
			// long setting.
			if(((IntegerValue) value).value() == propVals.getCaptureValueInt()) {
				if (verbos > 3) writ.writer("compareValues: will set queue for capture as passed");
				writ.setOutputVal(JKCol.CAPTURE, propVals.getCaptureValueString());
				match = true;
			}
		} else if (value instanceof LongValue) {
			if(((LongValue) value).value() == propVals.getCaptureValueLong()) {
				if (verbos > 3) writ.writer("compareValues: will set queue for capture as passed");
				writ.setOutputVal(JKCol.CAPTURE, propVals.getCaptureValueString());
				match = true;
			}
		}
		return match;
	}

	/**
	 * Null is suspicious at once. A string is suspicious if any character is neither a letter nor
	 * a digit by Unicode rules, so "ab 1" is suspicious because of its space while "é9" is not.
	 * Ints and longs are suspicious only at zero; values of other types never are.
	 */
	protected boolean suspectValue(Value value) {
		
		if (value == null) {
			return true;
		}
		
		boolean susp = false;
		char character;
		
		if (verbos > 2) writ.writer("suspectValue: checking value: " + value.toString() + 
				" for suspicious values");

		if (value instanceof StringReference) {
			StringReference valString = (StringReference)value;
			for (int j=0; j<valString.value().length(); j++) {
				character = valString.value().charAt(j);
				if (Character.isLetterOrDigit(character)) {
					continue;
				} else {
					susp = true;
				}
			}
		} else if (value instanceof IntegerValue) {
			if (((IntegerValue) value).value() == 0) {
				susp = true;
			}
		} else if (value instanceof LongValue) {
			if(((LongValue) value).value() == 0) {
				susp = true;
			}
		}
		return susp;
	}

	/**
	 * Emits one row column by column: the capture string with the row's origin, then the declaring
	 * class and the name of the entered method.
	 */
	protected void writeMethodRow(MethodEntryEvent methEntryEvent, JKClassType calledFrom) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom);
        writ.results(JKCol.CLASS, methEntryEvent.method().declaringType().name());
        writ.results(JKCol.METHOD, methEntryEvent.method().name());		
	}
	
	/**
	 * The class of the modified object, or the field's declaring class for a static field, which
	 * has no object.
	 */
	private String modifiedClassName(ModificationWatchpointEvent modWatchEvent) {
		return modWatchEvent.object() != null ? modWatchEvent.object().referenceType().name() : modWatchEvent.field().declaringType().name();
	}

	/**
	 * For a field change, the field's name fills the METHOD column.
	 */
	protected void writeMethodRow(ModificationWatchpointEvent modWatchEvent, JKClassType calledFrom) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom);
        writ.results(JKCol.CLASS, modifiedClassName(modWatchEvent));
        writ.results(JKCol.METHOD, modWatchEvent.field().name());		
	}
            
    /**
     * With a catch location, the row names the exception type, marks it EXCEPTION and points at
     * the catching class and method. An uncaught exception gets a plain row without origin or
     * suspect mark, and blank class and method.
     */
    protected void writeMethodExceptionRow(ExceptionEvent exEvt, JKClassType calledFrom) {
    	
    	if (exEvt.catchLocation() != null) {
    		writ.results(JKCol.CAPTURE, "Exception: " + 
        			exEvt.exception().referenceType().name(), calledFrom, JKSuspect.EXCEPTION);
    		writ.results(JKCol.CLASS, exEvt.catchLocation().declaringType().name());
            writ.results(JKCol.METHOD, exEvt.catchLocation().method().name());        		
    	} else {
    		writ.results(JKCol.CAPTURE, "Uncaught Exception");
    		writ.results(JKCol.CLASS, "");
            writ.results(JKCol.METHOD, "");    		
    	}    	
    }
    
    /**
     * Same as the method form, plus the catch line number.
     */
    protected void writeLineExceptionRow(ExceptionEvent exEvt, JKClassType calledFrom) {
    	if (exEvt.catchLocation() != null) {
    		writ.results(JKCol.CAPTURE, "Exception: " + 
        			exEvt.exception().referenceType().name(), calledFrom, JKSuspect.EXCEPTION);    		
   			writ.results(JKCol.CLASS, exEvt.catchLocation().declaringType().name());
            writ.results(JKCol.METHOD, exEvt.catchLocation().method().name());
            writ.results(JKCol.LINE, "Line: " + exEvt.catchLocation().lineNumber());
    	} else {
    		writ.results(JKCol.CAPTURE, "Uncaught Exception");
    		writ.results(JKCol.CLASS, "");
            writ.results(JKCol.METHOD, "");
            writ.results(JKCol.LINE, "");
    	}
    }
    
    /**
     * Same as the line form, and FIELD is always written blank.
     */
    protected void writeFieldExceptionRow(ExceptionEvent exEvt, JKClassType calledFrom) {
    	if (exEvt.catchLocation() != null) {
    		writ.results(JKCol.CAPTURE, "Exception: " + 
        			exEvt.exception().referenceType().name(), calledFrom, JKSuspect.EXCEPTION);    		
   			writ.results(JKCol.CLASS, exEvt.catchLocation().declaringType().name());
            writ.results(JKCol.METHOD, exEvt.catchLocation().method().name());
            writ.results(JKCol.LINE, "Line: " + exEvt.catchLocation().lineNumber());
    	} else {
    		writ.results(JKCol.CAPTURE, "Uncaught Exception");
    		writ.results(JKCol.CLASS, "");
            writ.results(JKCol.METHOD, "");
            writ.results(JKCol.LINE, "");
    	}
    	writ.results(JKCol.FIELD, "");
    }                                        
    
    /**
     * LINE is written from the staged value, so callers stage or blank it first.
     */
    protected void writeLineRow(MethodEntryEvent methEntryEvent, JKClassType calledFrom) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom);
        writ.results(JKCol.CLASS, methEntryEvent.method().declaringType().name());
        writ.results(JKCol.METHOD, methEntryEvent.method().name());
        //Setting based on looping statement
        writ.results(JKCol.LINE, writ.getOutputVal(JKCol.LINE));		
	}
	
	protected void writeLineRow(ModificationWatchpointEvent modWatchEvent, JKClassType calledFrom) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom);
        writ.results(JKCol.CLASS, modifiedClassName(modWatchEvent));
        writ.results(JKCol.METHOD, modWatchEvent.field().name());
        //Setting based on looping statement
        writ.results(JKCol.LINE, writ.getOutputVal(JKCol.LINE));		
	}
	
	protected void writeLineRow(StepEvent stepEvent, JKClassType calledFrom) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom);
        writ.results(JKCol.CLASS, stepEvent.location().declaringType().name());
        writ.results(JKCol.METHOD, stepEvent.location().method().name());
        //Setting based on looping statement
        writ.results(JKCol.LINE, writ.getOutputVal(JKCol.LINE));		
	}            

	/**
	 * Both LINE and FIELD come from the staged values, so callers set FIELD before calling.
	 */
	protected void writeFieldRow(ModificationWatchpointEvent modWatchEvent, JKClassType calledFrom) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom);
        writ.results(JKCol.CLASS, modifiedClassName(modWatchEvent));
        writ.results(JKCol.METHOD, modWatchEvent.field().name());
        //Setting based on looping statement
        writ.results(JKCol.LINE, writ.getOutputVal(JKCol.LINE));
        //Value was set prior
    	writ.results(JKCol.FIELD, writ.getOutputVal(JKCol.FIELD));
	}            
	
	protected void writeFieldRow(MethodEntryEvent methEntryEvent, JKClassType calledFrom) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom);
        writ.results(JKCol.CLASS, methEntryEvent.method().declaringType().name());
        writ.results(JKCol.METHOD, methEntryEvent.method().name());
        //Setting based on looping statement
        writ.results(JKCol.LINE, writ.getOutputVal(JKCol.LINE));
        //Value was set prior
    	writ.results(JKCol.FIELD, writ.getOutputVal(JKCol.FIELD));
    }            


	/**
	 * Class and method come from the step location, the place where the step landed.
	 */
	protected void writeFieldRow(StepEvent stepEvent, JKClassType calledFrom) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom);
        writ.results(JKCol.CLASS, stepEvent.location().declaringType().name());
        writ.results(JKCol.METHOD, stepEvent.location().method().name());
        //Setting based on looping statement
        writ.results(JKCol.LINE, writ.getOutputVal(JKCol.LINE));
        //Value was set prior
    	writ.results(JKCol.FIELD, writ.getOutputVal(JKCol.FIELD));
    }            

	/**
	 * Same row as the two-argument form, with the suspect mark passed along with the capture
	 * column.
	 */
	protected void writeFieldRow(StepEvent stepEvent, JKClassType calledFrom, JKSuspect suspect) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom, suspect);
        writ.results(JKCol.CLASS, stepEvent.location().declaringType().name());
        writ.results(JKCol.METHOD, stepEvent.location().method().name());
        //Setting based on looping statement
        writ.results(JKCol.LINE, writ.getOutputVal(JKCol.LINE));
        //Value was set prior
    	writ.results(JKCol.FIELD, writ.getOutputVal(JKCol.FIELD));
    }            

	protected void writeFieldRow(ModificationWatchpointEvent modWatchEvent, JKClassType calledFrom, JKSuspect suspect) {
		writ.results(JKCol.CAPTURE, propVals.getCaptureValueString(), calledFrom, suspect);
        writ.results(JKCol.CLASS, modifiedClassName(modWatchEvent));
        writ.results(JKCol.METHOD, modWatchEvent.field().name());
        //Setting based on looping statement
        writ.results(JKCol.LINE, writ.getOutputVal(JKCol.LINE));
        //Value was set prior
    	writ.results(JKCol.FIELD, writ.getOutputVal(JKCol.FIELD));
	}            
	
	/**
	 * Public way to change inCapture; each capture comparison result passes through here.
	 */
	public void setInCapture(boolean value) {
		if (verbos > 2) writ.writer("Setting inCapture to " + value);
		inCapture = value;
    }
	    
    /**
     * Both strings must be non-null and hold a non-blank character, but the test itself uses the
     * untrimmed strings: s2 " Id" passes the blank check yet is not found in "orderId".
     */
    public boolean contains(String s1, String s2) {
    	
    	if (s1 != null && s2 != null && s1.trim().length() >= 1 && s2.trim().length() >= 1) {        		
    		return s1.contains(s2);
    	}
    	return false;
    }
    
}
