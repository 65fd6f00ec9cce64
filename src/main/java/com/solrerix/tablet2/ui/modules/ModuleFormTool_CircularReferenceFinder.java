package com.solrerix.tablet2.ui.modules;

import com.solrerix.tablet2.ui.modules.input.TranslationInfo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class ModuleFormTool_CircularReferenceFinder {
	/**
	 * Runs Check with each entry as its own target, which tests whether its links lead back to
	 * itself. True as soon as one entry does.
	 */
	public boolean CheckForCircularReference(TranslationList translationInfo){
		for (TranslationInfo trans : translationInfo)
			if (Check(trans, trans))
				return true;
		return false;
	}

	/**
	 * Follows FieldAboveMe and then FieldToMyLeftForLayout depth-first. Returns true if the chain
	 * reaches seeking by identity.
	 */
	public boolean Check(TranslationInfo toTest, TranslationInfo seeking){
		return Check(toTest, seeking, Collections.newSetFromMap(new IdentityHashMap<TranslationInfo, Boolean>()));
	}

	private boolean Check(TranslationInfo toTest, TranslationInfo seeking, Set<TranslationInfo> visited){
		if (!visited.add(toTest))
			return false;
		if (toTest.FieldAboveMe != null){//If the one above is the seeked, it's circular
			if (toTest.FieldAboveMe == seeking)
				return true;
			else if (Check(toTest.FieldAboveMe, seeking, visited))
				return true;
		}

		if (toTest.FieldToMyLeftForLayout != null){
			if (toTest.FieldToMyLeftForLayout == seeking)
				return true;
			else if (Check(toTest.FieldToMyLeftForLayout, seeking, visited))
				return true;
		}

		return false;
	}
}
