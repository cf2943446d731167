/*
 * Help screen listing four topic titles; choosing one fills a single shared Form with the matching
 * title and text and shows it. The Form's back command returns to the list. The list's back
 * command calls onEngineExit with 1, which returns to the start screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

final class HelpScreen extends List implements CommandListener {
	
	private final Command backCommand;
	private final Command formBackCommand;
	private Form helpForm;
	/**
	 * titles and descriptions are parallel arrays indexed by the list's selected index, so both
	 * must keep the same length and order.
	 */
	private static final String[] titles = {"游戏简介", "使用规则", "操作方法", "关于"};

	private final String[] descriptions = {"一场突然来临的大火把美丽的家园变成了一座火城,形式十分危机，来势凶猛的大火把许多人都困在了居民区内，危在旦夕，英勇无畏的消防战士们，为拯救困在大火里面人们奋勇的扑向了火海.", 
		"玩家控制主人公，灭火并营救受难人员，一共3关，每关都有非常危险的烈火正在威胁着大家的生命，玩家要巧妙的利用自己的各种武器，扑灭大火并拯救受难人员，打过每关的BOSS，顺利过关！", "2键（或上键）和8键（或下键）：上和下,4键（或左键）和6键（或右键）：左和右,5键：水枪攻击,3键：炸弹攻击,左软键：暂停／返回,右软键：确定 ", "示例互动娱乐\n工作室\nDEMOPLAY出品\n更多好游戏请登陆\nwww.demoplay.example\n"};

	
	HelpScreen() {
		super("游戏说明", List.IMPLICIT, titles, null);
		backCommand      = new Command("返回", Command.BACK, 1);
		formBackCommand  = new Command("返回", Command.BACK, 1);
		helpForm = new Form(null);
		addCommand(backCommand);
		setCommandListener(this);
		// An empty placeholder item makes sure set(0, ...) in commandAction always has an item to
		// replace.
		helpForm.append("");
		helpForm.addCommand(formBackCommand);
		helpForm.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			// onEngineExit is reused as the way back to the start screen; it also clears the
			// midlet's engine reference.
			GameMidlet.instance.onEngineExit((byte) 1);
		}else if (command == formBackCommand) {     
			GameMidlet.display.setCurrent(this);
		}else {                                     
			helpForm.setTitle(titles[getSelectedIndex()]);
			helpForm.set(0, new StringItem(null, descriptions[getSelectedIndex()]));
			GameMidlet.display.setCurrent(helpForm);
		}
	}
}
