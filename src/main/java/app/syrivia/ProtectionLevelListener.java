/*
 * Reacts to a choice in a ProtectionStep's level selector, reaching the step by casting target on
 * every call. It keeps forcedIndex as the last ordinary choice, and it always calls refreshState
 * afterwards.
 */
package app.syrivia;

// Picking the special index restores the last other selection and clears the
// related option; any other index is remembered.
public final class ProtectionLevelListener implements SelectionListener {
	public final Object target;

	public ProtectionLevelListener (Object target) {
		this.target = target;
	}

	@Override
	public void onSelect (int index) {
		// forcedIndex only takes indexes other than forceCardIndex, so picking forceCardIndex reverts the
		// selector to the last real choice.
		ProtectionStep step = (ProtectionStep) target;
		boolean isAllIndex = index == step.forceCardIndex;

		if (isAllIndex) {
			step.levelSelector.select(step.forcedIndex);
			step.customizer.dialogController.show(ChoiceKeys.defaultSpan, false);
		} else {
			step.forcedIndex = index;
		}

		step.refreshState();
	}
}
