/*
 * Full-screen SMS purchase dialog used by the game engine. enterGame maps selectedItem to a prompt
 * state, and paint draws the screen for the current state. keyPressed sends the SMS on key 22 and
 * moves to a decline state on key 21. The sending states 50–53 are checked on each paint and move
 * to a success state (30–33) or a failure state (20–23); success states apply the reward and hand
 * the display back to the engine. Level, revive state and bomb count are kept in record 1 of the
 * "charge" record store, which is created on first run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MenuCanvas extends Canvas {
	
	GameMidlet midlet;
	Display display;
	/**
	 * Static, so it is shared by all instances; enterGame sets it and returnToMenu clears it.
	 */
	static boolean gameActive = false;
	/**
	 * Screen state: 10–16 are prompts, 20–26 send-failure prompts, 30–36 success screens, 40–43
	 * decline actions and 50–53 sending screens.
	 */
	byte state;
	public int selectedItem = 0;
	/**
	 * Result of the last sendSms: 0 means none, 1 sent, 2 failed.
	 */
	byte smsStatus;
	/**
	 * Used both as the send result that state 51 reads and as the saved flag written by
	 * completeSave (1) and save2 (2).
	 */
	byte reviveState;
	byte bombState;
	byte grenadeState;
	int bombCount;
	int level;                     
	String smsCommand;
	String smsPort;
	
	public MenuCanvas(GameMidlet main, Display display) {
		this.smsStatus = 0;
		this.reviveState = 0;
		this.bombState = 0;
		this.grenadeState = 0;
		this.bombCount = 0;
		this.level = 1;
		this.smsCommand = "SMS_COMMAND_PLACEHOLDER";
		this.smsPort = "000000";
		this.midlet = main;
		this.display = display;
		// On first run there are no records, so saveCharge adds record 1 holding only the level;
		// later saves overwrite record 1 with setRecord.
		if (!hasSavedData()) {        
			saveCharge(this.level);
		} else {
			loadProgress();
		}
		// After 31 October 2007 (Calendar months are zero-based) the long number is used
		if(isDateAfter(2007, 9, 31))
			smsPort = "1066000000";
	}
	
	/**
	 * Items 1 to 7 map to prompt states 10, 12, 11, 13, 14, 15 and 16; any other value leaves
	 * state unchanged. The canvas then takes over the display.
	 */
	public final void enterGame() {
		
		if (this.selectedItem == 1) {
			this.state = 10;
		}
		else if (this.selectedItem == 2) {
			this.state = 12;
		}
		else if (this.selectedItem == 3) {
			this.state = 11;
		}
		else if (this.selectedItem == 4) {
			this.state = 13;
		}
		else if (this.selectedItem == 5) {
			this.state = 14;
		}
		else if (this.selectedItem == 6) {
			this.state = 15;
		}
		else if (this.selectedItem == 7) {
			this.state = 16;
		}
		gameActive = true;
		setFullScreenMode(true);
		this.display.setCurrent(this);
	}
	
	/**
	 * Hands the display back to the engine canvas, so the engine must still exist when a purchase
	 * ends.
	 */
	private void returnToMenu() {
		gameActive = false;
		this.display.setCurrent(this.midlet.engine);
	}
	
	/**
	 * paint also drives the state machine: sending states check the result and change state, and
	 * success or decline states run their action from here. Example: item 1 confirmed gives state
	 * 50; sendSms sets smsStatus to 1, the next paint moves to 30 and clears smsStatus, and the
	 * paint after that calls completeReviveSuccess.
	 */
	public final void paint(final Graphics graphics) {
		graphics.setColor(0);
		// States with no case below leave only this black 176x204 area.
		graphics.fillRect(0, 0, 176, 204);
		switch (this.state) {
		case 10:
		case 11: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发短信激活本关?", 88, 82, 17);
			graphics.drawString("信息费2元/条", 88, 102, 17);
			// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so "no" sits in the bottom-left
			// corner and "yes" in the bottom-right, matching keys 21 and 22 in keyPressed.
			graphics.drawString("否", 0, 204, 36);
			graphics.drawString("是", 176, 204, 40);
			return;
		}
		case 12: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发短信激活", 88, 82, 17);
			graphics.drawString("原地复活?", 88, 97, 17);
			graphics.drawString("信息费2元/条", 88, 112, 17);
			graphics.drawString("否", 0, 204, 36);
			graphics.drawString("是", 176, 204, 40);
			return;
		}
		case 13: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发短信购买", 88, 82, 17);
			graphics.drawString("此道具?", 88, 97, 17);
			graphics.drawString("信息费2元/条", 88, 112, 17);
			graphics.drawString("否", 0, 204, 36);
			graphics.drawString("是", 176, 204, 40);
			return;
		}
		case 14:
		case 15:
		case 16: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发短信购买", 88, 82, 17);
			graphics.drawString("此道具?", 88, 97, 17);
			graphics.drawString("信息费2元/条", 88, 112, 17);
			graphics.drawString("否", 0, 204, 36);
			graphics.drawString("是", 176, 204, 40);
			return;
		}
		case 20: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送失败", 88, 82, 17);
			graphics.drawString("继续发送?", 88, 102, 17);
			graphics.drawString("否", 0, 204, 36);
			graphics.drawString("是", 176, 204, 40);
			return;
		}
		case 30: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送成功", 88, 82, 17);
			this.completeReviveSuccess();
			return;
		}
		case 31: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送成功", 88, 82, 17);
			this.completeSave();
			return;
		}
		case 32: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送成功", 88, 82, 17);
			this.fillBlood();
			return;
		}
		case 33: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送成功", 88, 82, 17);
			this.buyGrenades();
			return;
		}
		case 34: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送成功", 88, 82, 17);
			return;
		}
		case 35: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送成功", 88, 82, 17);
			return;
		}
		case 36: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送成功", 88, 82, 17);
			return;
		}
		// Decline actions: 40 shows the splash, 41 saves with reviveState 2 and then shows the
		// splash, and 42 and 43 return to the engine.
		case 40: {
			this.save1();
			return;
		}
		case 41: {
			this.save2();
			return;
		}
		case 42: {
			this.save3();
			return;
		}
		case 43: {
			this.save4();
			return;
		}
		case 50: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送中...", 88, 82, 17);
			// sendSms always sets smsStatus to 1 or 2 before purchase returns, so the first paint
			// of this state already moves on.
			if (this.smsStatus != 0) {
				if (this.smsStatus == 1) {
					this.state = 30;
					this.smsStatus = 0;
					return;
				}
				else if (this.smsStatus == 2) {
					this.state = 20;
					this.smsStatus = 0;
				}
			}
			return;
		}
		case 51: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送中...", 88, 82, 17);
			if (this.reviveState != 0) {
				if (this.reviveState == 1) {
					this.state = 31;
					this.reviveState = 0;
					return;
				}
				else if (this.reviveState == 2) {
					this.state = 21;
					this.reviveState = 0;
				}
			}
			return;
		}
		case 52: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送中...", 88, 82, 17);
			if (this.bombState != 0) {
				if (this.bombState == 1) {
					this.state = 32;
					this.bombState = 0;
					return;
				}
				else if (this.bombState == 2) {
					this.state= 22;
					this.bombState = 0;
				}
			}
			return;
		}
		case 53: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送中...", 88, 82, 17);
			if (this.grenadeState != 0) {
				if (this.grenadeState == 1) {
					this.state = 33;
					this.grenadeState = 0;
					return;
				}
				else if (this.grenadeState == 2) {
					this.state= 23;
					this.grenadeState = 0;
				}
			}
			return;
		}
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26: {
			graphics.setColor(255, 255, 255);
			graphics.drawString("发送失败", 88, 82, 17);
			graphics.drawString("继续发送?", 88, 102, 17);
			graphics.drawString("否", 0, 204, 36);
			graphics.drawString("是", 176, 204, 40);
			return;
		}
		}
	}
	
	/**
	 * Only the absolute key code is compared. 22 calls purchase and 21 moves to a decline state
	 * (40–43) that paint then carries out. Other keys, and states with no case here, are ignored.
	 */
	public final void keyPressed(final int n) {
		final int abs = Math.abs(n);
		switch (this.state) {
		case 10: {
			if (abs == 22) {
				this.purchase();
				return;
			}
			if (abs == 21) {
				this.state = 40;
				return;
			}
			break;
		}
		case 11: {
			if (abs == 22) {
				this.purchase();
				return;
			}
			if (abs == 21) {
				this.state = 41;
				return;
			}
			break;
		}
		case 12: {
			if (abs == 22) {
				this.purchase();
				return;
			}
			if (abs == 21) {
				this.state = 42;
				return;
			}
			break;
		}
		case 13:
		case 14:
		case 15:
		case 16: {
			if (abs == 22) {
				this.purchase();
				return;
			}
			if (abs == 21) {
				this.state = 43;
				return;
			}
			break;
		}
		case 20: {
			if (abs == 22) {
				this.purchase();
				return;
			}
			if (abs == 21) {
				this.state = 40;
				return;
			}
			break;
		}
		case 21: {
			if (abs == 22) {
				this.purchase();
				return;
			}
			if (abs == 21) {
				this.state = 41;
				return;
			}
			break;
		}
		case 22: {
			if (abs == 22) {
				this.purchase();
				return;
			}
			if (abs == 21) {
				this.state = 42;
				return;
			}
			break;
		}
		case 23:
		case 24:
		case 25:
		case 26: {
			if (abs == 22) {
				this.purchase();
				return;
			}
			if (abs == 21) {
				this.state = 43;
				return;
			}
			break;
		}
		}
	}
	
	private void save1() {
		GameMidlet.display.setCurrent(new LogoSplash(this.midlet, 176, 204, 5000));
	}
	
	private void save2() {
		this.reviveState = 2;
		saveProgress(this.level, this.reviveState, this.bombCount);
		GameMidlet.display.setCurrent(new LogoSplash(this.midlet, 176, 204, 5000));
	}
	
	private void save3() {
		this.returnToMenu();
	}
	
	private void save4() {
		this.returnToMenu();
	}
	
	/**
	 * Reached from item 1's success: it unlocks play by setting inGame, raises the level by one
	 * and saves it.
	 */
	private void completeReviveSuccess() {
		this.midlet.engine.inGame = true;
		++this.level;
		saveProgress(this.level, this.reviveState, this.bombCount);
		this.returnToMenu();
	}
	
	private void completeSave() {
		this.reviveState = 1;
		saveProgress(this.level, this.reviveState, this.bombCount);
		this.returnToMenu();
	}
	
	/**
	 * Sets engine health to 200 and redraws the bars; nothing is written to the record store.
	 */
	private void fillBlood() {
		this.midlet.engine.health = 200;
		this.midlet.engine.updateHealthBars();
		System.out.println("加满血");
		this.returnToMenu();
	}
	
	/**
	 * Adds 3 mines and saves the new total as bombCount so it is kept across restarts.
	 */
	private void buyGrenades() {
		this.midlet.engine.mines +=3;
		this.bombCount = this.midlet.engine.mines;
		saveProgress(this.level, this.reviveState, this.bombCount);
		System.out.println("买了3个手雷");
		this.returnToMenu();
	}
	
	/**
	 * Items 2, 3 and 4 copy the send result into their own state byte right after sending, and the
	 * matching sending state (52, 51 or 53) then reads it. Item 1 relies on smsStatus directly.
	 * Any other item sends nothing and leaves the state as it is.
	 */
	private void purchase() {
		if (this.selectedItem == 1) {
			this.state = 50;
			this.sendSms(this.smsCommand, this.smsPort);
		}
		else if (this.selectedItem == 2) {
			this.state = 52;
			this.sendSms(this.smsCommand, this.smsPort);
			this.bombState = this.smsStatus == 1 ? (byte) 1 : (byte) 2;
		}
		else if (this.selectedItem == 3) {
			this.state = 51;
			this.sendSms(this.smsCommand, this.smsPort);
			this.reviveState = this.smsStatus == 1 ? (byte) 1 : (byte) 2;
		}
		else if (this.selectedItem == 4) {
			this.state = 53;
			this.sendSms(this.smsCommand, this.smsPort);
			this.grenadeState = this.smsStatus == 1 ? (byte) 1 : (byte) 2;
		}
	}
	
	/**
	 * Any exception, whether from opening the connection or from sending, is recorded as status 2.
	 */
	private void sendSms(final String payloadText, final String address) {
		try {
			final MessageConnection messageConnection = (MessageConnection)Connector.open("sms://" + address);
			final TextMessage message = (TextMessage)messageConnection.newMessage("text");
			message.setPayloadText(payloadText);
			messageConnection.send(message);
			this.smsStatus = 1;
		}
		catch (Exception e) {
			this.smsStatus = 2;
		}
	}

	/**
	 * Adds a new record holding only the level. It is called only when the store has no records,
	 * so the new record gets ID 1, the one saveProgress overwrites.
	 */
	private static void saveCharge(final int value) {
		try {
			final RecordStore open = RecordStore.openRecordStore("charge", true);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(out);
			dataOutputStream.writeInt(value);
			final byte[] byteArray = out.toByteArray();
			open.addRecord(byteArray, 0, byteArray.length);
			open.closeRecordStore();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Record layout: int level, byte reviveState, int bombCount, written over record 1. Errors are
	 * silently ignored.
	 */
	private static void saveProgress(final int level, final byte reviveState, final int bombCount) {
		try {
			final RecordStore open = RecordStore.openRecordStore("charge", true);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(out);
			dataOutputStream.writeInt(level);
			dataOutputStream.writeByte(reviveState);
			dataOutputStream.writeInt(bombCount);
			final byte[] byteArray = out.toByteArray();
			open.setRecord(1, byteArray, 0, byteArray.length);
			open.closeRecordStore();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Reads the record whose ID equals the record count, which is record 1 while only one exists.
	 * If the record holds only the level, the later reads throw, and reviveState and bombCount
	 * keep their current values.
	 */
	private void loadProgress() {
		try {
			final RecordStore open = RecordStore.openRecordStore("charge", false);
			final int numRecords = open.getNumRecords();
			final byte[] record = open.getRecord(numRecords);
			final ByteArrayInputStream in = new ByteArrayInputStream(record);
			final DataInputStream dataInputStream = new DataInputStream(in);
			this.level = dataInputStream.readInt();
			this.reviveState = dataInputStream.readByte();
			this.bombCount = dataInputStream.readInt();
			open.closeRecordStore();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Any failure to open the store, including when it does not exist yet, counts as no saved
	 * data.
	 */
	private static boolean hasSavedData() {
		int numRecords = 0;
		try {
			final RecordStore open;
			numRecords = (open = RecordStore.openRecordStore("charge", false)).getNumRecords();
			open.closeRecordStore();
		}
		catch (Exception ex) {}
		if (numRecords == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. The time of day comes from now,
	 * so the given day counts as passed once that same time of day is reached.
	 */
	private static boolean isDateAfter(final int year, final int month, final int day) {
		final Calendar instance = Calendar.getInstance();
		final Calendar instance2 = Calendar.getInstance();
		instance2.set(1, year);
		instance2.set(2, month);
		instance2.set(5, day);
		if (instance.after(instance2)) {
			return true;
		}
		return false;
	}
	
}
