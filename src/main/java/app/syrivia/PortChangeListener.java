package app.syrivia;

// Picking the special index restores the last other selection and clears the
// related option; any other index is remembered.
public final class PortChangeListener implements SelectionListener {
	public final Object target;

	public PortChangeListener (Object target) {
		this.target = target;
	}

	@Override
	public void onSelect (int index) {
		// lastIndex only takes indexes other than allIndex, so picking allIndex reverts the
		// selector to the last real choice.
		ProtectionStep step = (ProtectionStep) target;
		boolean isAllIndex = index == step.allIndex;

		if (isAllIndex) {
			step.levelSelector.select(step.lastIndex);
			step.customizer.flags.set(ChoiceKeys.ALL, false);
		} else {
			step.lastIndex = index;
		}

		step.refreshState();
	}
}
