package com.brilalor.cloveservnew;

/**
 * The danger-area variant of ChildPassAreaMakeActivity: same screen, danger-area methods and
 * colors.
 */
public class ChildDangerAreaMakeActivity extends ChildPassAreaMakeActivity {
	@Override
	protected int getTitleId() { return R.string.danger_area; }
	@Override
	protected String getAddMethod() { return "ansim.addDangerArea"; }
	@Override
	protected String getModifyMethod() { return "ansim.modifyDangerArea"; }
	@Override
	protected int getStrokeColor() { return 0xFFED1C24; }
	@Override
	protected int getFillColor() { return 0xA0EBBFB6; }
}
