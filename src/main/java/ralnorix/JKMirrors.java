/*
 * Sets up JDI event requests on a target virtual machine for three configured class roles
 * (capture, watch and delimiter), and tells whether incoming events belong to those roles. The
 * constructor reads the property values and, depending on the always-captured, always-watching and
 * no-delimiters flags, registers class-prepare, method entry and exit, exception and
 * field-modification requests. Each class filter is "*." plus the configured name. The isClassType
 * and isMethodName overloads take the declaring type or method name from each event kind and
 * compare it by suffix with the configured names. setClassThread must record a capture or watch
 * thread from a method entry before addStepRequest can create a line step request on that thread.
 */
package ralnorix;

import com.sun.jdi.Field;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMMismatchException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.InvalidRequestStateException;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.ModificationWatchpointRequest;
import com.sun.jdi.request.StepRequest;

import ralnorix.JKFormat.JKCWatch;
import ralnorix.JKFormat.JKClassType;

public class JKMirrors {
	/**
	 * Target VM; its event request manager creates every request made here.
	 */
	VirtualMachine vMach;
	/**
	 * Thread last seen entering a capture-class method, set by setClassThread and read by
	 * addStepRequest and isCCThread; null until then.
	 */
	private ThreadReference ccThread;
	/**
	 * Thread last seen entering a watch-class method, set by setClassThread; addStepRequest skips
	 * the watch role while this is null.
	 */
	private ThreadReference wcThread;
	
	/**
	 * Static, so each constructor call replaces the writer and property values seen by every
	 * instance.
	 */
	static JKWriter writ = null;
	static JKPropertyValues propVals;

	/**
	 * JDI class filters allow a leading wildcard, so "Foo" becomes "*.Foo", which matches names
	 * such as "a.b.Foo".
	 */
	final String classPrepend = new String("*.");
	
	/**
	 * Verbosity level that gates diagnostic output; for example, above 3 the constructor lists
	 * loaded classes.
	 */
	int verbos;
	/**
	 * Constructor that also adds filters to the MethodEntryRequests
	 */
	public JKMirrors(VirtualMachine v, JKWriter w, int verb, JKPropertyValues p) {
		writ = w;
		verbos = verb;
		vMach = v;
		propVals = p;
		
		// A class-prepare request per role reports classes of that role loaded later; a role whose
		// flag says it is always on gets none.
		if (!p.getAlwaysCaptured())
			addClassWatch(propVals.getCaptureClassName(), JKClassType.CAPTURE);
		if (!p.getAlwaysWatching())
			addClassWatch(propVals.getWatchClassName(), JKClassType.WATCH);
		if (!p.getNoDelimiters())
			addClassWatch(propVals.getDelimiterClassName(), JKClassType.DELIMITER);
		
		// Only classes already loaded at this point are scanned, and above verbosity 3 names not
		// starting with "sun" or "java" are written out.
		for (ReferenceType rp : v.allClasses()) {
			if (verbos > 3 && !rp.name().startsWith("sun") && !rp.name().startsWith("java"))
				writ.writer(rp.name());
			// A suffix match, so a capture name "Foo" matches both "a.Foo" and "a.BarFoo".
			if (!p.getAlwaysCaptured() && rp.name().endsWith(propVals.getCaptureClassName())) {
				// In FIELD capture mode, writes to the configured capture field on each matching
				// class raise modification events.
				if (p.getCapturemode() == JKCWatch.FIELD) {
					addFieldWatch(rp, p.getCaptureFieldName());
				}
			}
		}
		// The delimiter class gets the same method entry/exit and exception watches as the other
		// roles.
		if (!p.getNoDelimiters()) {
			addMethodEntryWatch(propVals.getDelimiterClassName());
			addExceptionWatch(propVals.getDelimiterClassName());
		}
		/**
		 * set the method and exception watches for the capture class
		 */
		if (!p.getAlwaysCaptured()) {
			addMethodEntryWatch(propVals.getCaptureClassName());
			addExceptionWatch(propVals.getCaptureClassName());
		}
		// If watching is always on, no watch-class filter is set; instead one unfiltered entry
		// request reports method entries in every class.
		if (!p.getAlwaysWatching()) {
			addMethodEntryWatch(propVals.getWatchClassName());
			addExceptionWatch(propVals.getWatchClassName());
		}
		else // capture all method entries
		{
			addCaptureAllMethodEntryWatch();
		}
	}
	
	/**
	 * basic function to return if the called class is the watching or capturing class!
	 */
	private boolean isClassType(String className, JKClassType jkct) {
		// A null name never matches.
		if (className == null) {
			return false;
		}
		boolean match = false;
		// A null or blank configured class name for the role makes every name fail to match.
		if (!checkClassTypeNotNull(jkct))
			return match;
		// Only the branch for the given role is tested; a null role reaches no branch and returns
		// false.
		if (jkct == JKClassType.CAPTURE && className.endsWith(propVals.getCaptureClassName())) {
			match = true;
		}
		else if (jkct == JKClassType.WATCH && className.endsWith(propVals.getWatchClassName())) {
			match = true;
		}
		else if (jkct == JKClassType.DELIMITER && className.endsWith(propVals.getDelimiterClassName())) {
			match = true;
		}
		return match;
	}
	
	/**
	 * Each overload below takes the relevant type or name out of its event, and a null event
	 * yields false.
	 */
	protected boolean isClassType(ReferenceType referenceType, JKClassType jkct) {
		if (referenceType == null) {
			return false;
		}
		return isClassType(referenceType.name(), jkct);
	}
	
	protected boolean isClassType(ExceptionEvent exceptionEvent, JKClassType jkct) {
		if (exceptionEvent == null) {
			return false;
		}
		// Classifies by the class where the exception was thrown, which an uncaught exception has
		// too; the catch location is null for it.
		return isClassType(exceptionEvent.location().declaringType(), jkct);
	}
	
	protected boolean isClassType(ModificationWatchpointEvent modificationWatchpointEvent, JKClassType jkct) {
		if (modificationWatchpointEvent == null) {
			return false;
		}
		// Uses the class of the code that performed the field write.
		return isClassType(modificationWatchpointEvent.location().declaringType(), jkct);
	}

	protected boolean isClassType(MethodEntryEvent methodEntryEvent, JKClassType jkct) {
		if (methodEntryEvent == null) {
			return false;
		}
		// Uses the class that declares the method being entered.
		return isClassType(methodEntryEvent.method().declaringType(), jkct);
	}
	
	protected boolean isClassType(MethodExitEvent methodExitEvent, JKClassType jkct) {
		if (methodExitEvent == null) {
			return false;
		}
		// Uses the class that declares the method being exited.
		return isClassType(methodExitEvent.method().declaringType(), jkct);
	}
	
	protected boolean isClassType(StepEvent stepEvent, JKClassType jkct) {
		if (stepEvent == null) {
			return false;
		}
		// Uses the class of the location the step stopped at.
		return isClassType(stepEvent.location().declaringType(), jkct);
	}
	
	protected boolean isClassType(ClassPrepareEvent classPrepareEvent, JKClassType jkct) {
		if (classPrepareEvent == null) {
			return false;
		}
		// Uses the type that has just been prepared.
		return isClassType(classPrepareEvent.referenceType(), jkct);
	}
	
	/**
	 * basic function to return if the called method is the watching or capturing method!
	 */
	private boolean isMethodName(String methodName, JKClassType jkct) {
		if (methodName == null) {
			return false;
		}
		boolean match = false;
		// The guard checks the configured class name for this type; a configured method name
		// that is null matches nothing.
		if (!checkClassTypeNotNull(jkct))
			return match;
		// A suffix match: a configured "run" matches "run" and also "rerun".
		if (jkct == JKClassType.CAPTURE && propVals.getCaptureMethodName() != null && methodName.endsWith(propVals.getCaptureMethodName())) {
			match = true;
		}
		else if (jkct == JKClassType.WATCH && propVals.getWatchMethodName() != null && methodName.endsWith(propVals.getWatchMethodName())) {
			match = true;
		}
		else if (jkct == JKClassType.DELIMITER && propVals.getDelimiterMethodName() != null && methodName.endsWith(propVals.getDelimiterMethodName())) {
			match = true;
		}
		return match;
	}

	protected boolean isMethodName(MethodEntryEvent methodEntryEvent, JKClassType jkct) {
		if (methodEntryEvent == null) {
			return false;
		}
		return isMethodName(methodEntryEvent.method().name(), jkct);
	}
	
	protected boolean isMethodName(MethodExitEvent methodExitEvent, JKClassType jkct) {
		if (methodExitEvent == null) {
			return false;
		}
		return isMethodName(methodExitEvent.method().name(), jkct);
	}
	
	protected boolean isMethodName(StepEvent stepEvent, JKClassType jkct) {
		if (stepEvent == null) {
			return false;
		}
		// Uses the method that contains the step location.
		return isMethodName(stepEvent.location().method().name(), jkct);
	}
	
	/**
	 * Returns false only when the given role's configured class name is null or all whitespace
	 * (trimmed length below 1); any other role, including null, returns true.
	 */
	protected boolean checkClassTypeNotNull(JKClassType jkct) {
		if (jkct == JKClassType.CAPTURE && (propVals.getCaptureClassName() == null || propVals.getCaptureClassName().trim().length() < 1))
			return false;
		if (jkct == JKClassType.WATCH && (propVals.getWatchClassName() == null || propVals.getWatchClassName().trim().length() < 1))
			return false;
		if (jkct == JKClassType.DELIMITER && (propVals.getDelimiterClassName() == null || propVals.getDelimiterClassName().trim().length() < 1))
			return false;
		return true;
	}

	/**
	 * Only CAPTURE and WATCH record a thread; DELIMITER is ignored, and a later call overwrites
	 * the earlier thread.
	 */
	protected void setClassThread(MethodEntryEvent mee, JKClassType jkct) {
		if (jkct == JKClassType.CAPTURE) {
			ccThread = mee.thread();
		}
		else if (jkct == JKClassType.WATCH) {
			wcThread = mee.thread();
		}
	}
	
	protected void addClassWatch(String className, JKClassType jkct) {
		if (verbos > 2)
			writ.writer("addClassWatch: " + classPrepend + className + " " + jkct.toString());
        // Each call creates a new request, so calling it twice for one name gives two requests.
        ClassPrepareRequest classPR = vMach.eventRequestManager().createClassPrepareRequest();
		if (verbos > 2) {
			writ.writer("Preparing Class: " + classPR.toString());
		}
		try {
			// A failure here is only logged, and the request is then left without the filter or
			// not enabled.
			classPR.addClassFilter(classPrepend + className);
			classPR.setEnabled(true);
		} catch (InvalidRequestStateException e) {
			writ.writer("addClassWatch: InvalidRequestStateException: " + e.getMessage());
		} catch (IllegalThreadStateException e) {
			writ.writer("addClassWatch: IllegalThreadStateException: " + e.getMessage());
		}
	}
	
	protected void addExceptionWatch(String className) {
		EventRequestManager erm = vMach.eventRequestManager();
		if (verbos > 1) {
			writ.writer("Setting exception watch");
		}
		// Requests caught and uncaught exceptions of any type, reported only for the filtered
		// class.
		try {
			// A null reference type selects every exception, caught and uncaught, thrown in the
			// class filtered on.
			ExceptionRequest er = erm.createExceptionRequest(null, true, true);
			er.addClassFilter(classPrepend + className);
			er.enable();
		} catch (VMMismatchException vme) {
			writ.writer("addExceptionWatch: VMMismatchException: " + vme.getMessage());
		}
	}
	
	protected void addFieldWatch(ReferenceType rt, String fieldName) {
		EventRequestManager erm = vMach.eventRequestManager();
		// fieldByName gives null when rt has no field of that name; the null check guards only the
		// first log line.
		Field field = rt.fieldByName(fieldName);
		if (field != null) {
			if (verbos > 1) {
				writ.writer("Setting field watch: " + field.name());
			}
		}
		try {
			// JDI throws UnsupportedOperationException when the target VM cannot watch field
			// modification, and that case is logged below.
			ModificationWatchpointRequest mwr = erm.createModificationWatchpointRequest(field);
			mwr.setEnabled(true);
			if (verbos > 1) {
				writ.writer("Setting field watch: " + field.name());
			}
		}
		catch (NullPointerException npe) {
			writ.writer("No field watch set: " + npe.getMessage());
		}
		catch (UnsupportedOperationException uoe) {
			writ.writer("No field watch set: " + uoe.getMessage());
		}

	}

	protected void addMethodEntryWatch(String className) {
		EventRequestManager erm = vMach.eventRequestManager();
		try {
	        // The entry request is enabled before the exit request is created, so a failure while
	        // creating the exit request leaves the entry watch active.
	        MethodEntryRequest methodER = erm.createMethodEntryRequest();
	        methodER.addClassFilter(classPrepend + className);
	        methodER.setEnabled(true);
			if (verbos > 2) {
				writ.writer("Setting method entry watch: " + methodER.toString());
			}

			// watch method exits as well.
	        MethodExitRequest me = erm.createMethodExitRequest();
	        me.addClassFilter(classPrepend + className);
	        me.setEnabled(true);
			if (verbos > 2) {
				writ.writer("Setting method exit watch: " + me.toString());
			}
		}
		catch (NullPointerException npe) {
			writ.writer("NullPointerException: No method watch set: " + npe.getMessage());
		}
		catch (UnsupportedOperationException uoe) {
			writ.writer("UnsupportedOperationException: No method watch set: " + uoe.getMessage());
		}
		catch (InvalidRequestStateException irse) {
			writ.writer("InvalidRequestStateException: No method class filter set: " + irse.getMessage());
		}
	}

	protected void addCaptureAllMethodEntryWatch() {
		if (verbos > 4) {
			writ.writer("Adding catch-all method entry request");
		}
		EventRequestManager erm = vMach.eventRequestManager();
		try {
			// No class filter is added, so entries into every method in the VM, JDK classes
			// included, are reported.
			MethodEntryRequest mer = erm.createMethodEntryRequest();
			mer.setEnabled(true);
		}
		catch (NullPointerException npe) {
			writ.writer("NullPointerException: No method watch set: " + npe.getMessage());
		}
		catch (UnsupportedOperationException uoe) {
			writ.writer("UnsupportedOperationException: No method watch set: " + uoe.getMessage());
		}
		catch (InvalidRequestStateException irse) {
			writ.writer("InvalidRequestStateException: No method class filter set: " + irse.getMessage());
		}
	}
	
	protected void addStepRequest(EventRequestManager erm, JKClassType type) {
		// STEP_LINE with STEP_OVER stops at each new source line in the current frame without
		// stepping into called methods.
		if (type == JKClassType.CAPTURE && ccThread != null) {
			if (verbos > 2) {
				writ.writer("Setting Step Request on capture class method");
			}
			StepRequest stepRequest = erm.createStepRequest(ccThread, StepRequest.STEP_LINE, StepRequest.STEP_OVER);
			stepRequest.enable();
		}
		else if (type == JKClassType.WATCH && wcThread != null) {
			if (verbos > 2) {
				writ.writer("Setting Step Request on watch class method");
			}
			StepRequest stepRequest = erm.createStepRequest(wcThread, StepRequest.STEP_LINE, StepRequest.STEP_OVER);
			stepRequest.enable();
		}
		else if (type == JKClassType.CAPTURE && ccThread == null && verbos > 1) {
			writ.writer("Can not add step request because ccThread is null");
		}
		else if (type == JKClassType.WATCH && wcThread == null && verbos > 1) {
			writ.writer("Can not add step request because wcThread is null");
		}
		else
			writ.writer("Error setting step request");
	}
	
	/**
	 * True once setClassThread has recorded a capture thread.
	 */
	protected boolean isCCThread() {
		if (ccThread != null) {
			return true;
		}
		else
			return false;
	}


}
