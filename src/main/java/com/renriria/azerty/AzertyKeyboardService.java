package com.renriria.azerty;

import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;

public class AzertyKeyboardService extends InputMethodService {
	/**
	 * Pending dead key waiting for the next key. ' ' means none, so the space key is never mapped
	 * and always goes to the default handling.
	 */
	private char memoChar = ' ';

	@Override
	public void onFinishInput() {
		// A pending accent is flushed before input ends, otherwise it would be dropped.
		if (memoChar != ' ') getCurrentInputConnection().commitText("" + memoChar, 1);
		memoChar = ' ';
		super.onFinishInput();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean maj = (((event.getMetaState() & KeyEvent.META_CAPS_LOCK_ON) != 0) || ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0)); //on gère CAPS_LOCK
		boolean altGr = (event.getMetaState() & KeyEvent.META_ALT_RIGHT_ON) != 0;
		boolean handled = true;
		char newChar = (event.getMetaState() & (KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_LEFT_ON)) != 0 ? ' ' : toAzertyChar(keyCode, maj, altGr);
		if (newChar != ' ') {
			if (memoChar == ' ') {
				// These three act as dead keys, including the AltGr forms of ` and ^. Nothing is
				// sent until the next key decides the result.
				if (newChar == '^' || newChar == '¨' || newChar == '`') memoChar = newChar;
				else getCurrentInputConnection().commitText("" + newChar, 1);
			} else {
				if (memoChar == '^') {
					// Only lowercase a, e, i, o, u combine. Uppercase letters go to the default
					// branch.
					newChar = switch (newChar) {
						case 'a' -> 'â';
						case 'e' -> 'ê';
						case 'i' -> 'î';
						case 'o' -> 'ô';
						case 'u' -> 'û';
						// A non-vowel, an uppercase letter or a second dead key emits the accent
						// first, then the key below, so ^ then ^ gives "^^".
						default -> {
							sendKeyChar(memoChar); //Une lettre sans accent, on envoie quand même le ^ représenté par sa touche
							yield newChar;
						}
					};
				} else if (memoChar == '¨') {
					newChar = switch (newChar) {
						case 'a' -> 'ä';
						case 'e' -> 'ë';
						case 'i' -> 'ï';
						case 'o' -> 'ö';
						case 'u' -> 'ü';
						default -> {
							sendKeyChar(memoChar);
							yield newChar;
						}
					};
				} else if (memoChar == '`') {
					newChar = switch (newChar) {
						case 'a' -> 'à';
						case 'e' -> 'è';
						case 'i' -> 'ì';
						case 'o' -> 'ò';
						case 'u' -> 'ù';
						default -> {
							sendKeyChar(memoChar);
							yield newChar;
						}
					};
				}
				getCurrentInputConnection().commitText("" + newChar, 1);
				memoChar = ' ';
			}
		} else { //c'est pas une touche que je gère, mais n'oublie pas de memoChar
			// The pending accent is committed before delegating, so it still comes before whatever
			// the unmapped key produces.
			if (memoChar != ' ') {
				getCurrentInputConnection().commitText("" + memoChar, 1);
				memoChar = ' ';
			}
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * transforme un keyCode en char AZERTY
	 *
	 * @param keyCode int un code de touche physique
	 * @param maj     boolean la touche shift était-elle appuyée ?
	 * @param altGr   boolean la touche Alt droite était-elle appuyée ?
	 * @return char le caractère AZERTY correspondant à la touche appuyée dans le contexte donné. Ou ' ' si je m'y intéresse pas...
	 */
	private char toAzertyChar(int keyCode, boolean maj, boolean altGr) {
		// Any key not listed returns ' ', including B, C and shifted E, I, O, U. These are left to
		// super.onKeyDown.
		// AltGr wins over Shift. With both held, only the AltGr table is used.
		if (altGr) {
			return switch (keyCode) {
				case KeyEvent.KEYCODE_2 -> '~';
				case KeyEvent.KEYCODE_3 -> '#';
				case KeyEvent.KEYCODE_4 -> '{';
				case KeyEvent.KEYCODE_5 -> '[';
				case KeyEvent.KEYCODE_6 -> '|';
				case KeyEvent.KEYCODE_7 -> '`';
				case KeyEvent.KEYCODE_8 -> '\\';
				case KeyEvent.KEYCODE_9 -> '^';
				case KeyEvent.KEYCODE_0 -> '@';
				case KeyEvent.KEYCODE_MINUS -> ']';
				case KeyEvent.KEYCODE_EQUALS -> '}';
				case KeyEvent.KEYCODE_E -> '€';
				default -> ' ';
			};
		} else if (maj) {
			return switch (keyCode) {
				case KeyEvent.KEYCODE_0 -> '0';
				case KeyEvent.KEYCODE_1 -> '1';
				case KeyEvent.KEYCODE_2 -> '2';
				case KeyEvent.KEYCODE_3 -> '3';
				case KeyEvent.KEYCODE_4 -> '4';
				case KeyEvent.KEYCODE_5 -> '5';
				case KeyEvent.KEYCODE_6 -> '6';
				case KeyEvent.KEYCODE_7 -> '7';
				case KeyEvent.KEYCODE_8 -> '8';
				case KeyEvent.KEYCODE_9 -> '9';
				case KeyEvent.KEYCODE_A -> 'Q';
				case KeyEvent.KEYCODE_Z -> 'W';
				case KeyEvent.KEYCODE_M -> '?';
				case KeyEvent.KEYCODE_COMMA -> '.';
				case KeyEvent.KEYCODE_PERIOD -> '/';
				case KeyEvent.KEYCODE_EQUALS -> '+';
				case KeyEvent.KEYCODE_MINUS -> '°';
				case KeyEvent.KEYCODE_LEFT_BRACKET -> '¨';
				case KeyEvent.KEYCODE_RIGHT_BRACKET -> '*';
				case KeyEvent.KEYCODE_APOSTROPHE -> '%';
				case KeyEvent.KEYCODE_SLASH -> '§';
				case KeyEvent.KEYCODE_Q -> 'A';
				case KeyEvent.KEYCODE_SEMICOLON -> 'M';
				case KeyEvent.KEYCODE_W -> 'Z';
				default -> ' ';
			};
		} else {
			return switch (keyCode) {
				case KeyEvent.KEYCODE_1 -> '&';
				case KeyEvent.KEYCODE_2 -> 'é';
				case KeyEvent.KEYCODE_3 -> '"';
				case KeyEvent.KEYCODE_4 -> '\'';
				case KeyEvent.KEYCODE_5 -> '(';
				case KeyEvent.KEYCODE_6 -> '-';
				case KeyEvent.KEYCODE_7 -> 'è';
				case KeyEvent.KEYCODE_8 -> '_';
				case KeyEvent.KEYCODE_0 -> 'à';
				case KeyEvent.KEYCODE_MINUS -> ')';
				case KeyEvent.KEYCODE_SEMICOLON -> 'm';
				case KeyEvent.KEYCODE_APOSTROPHE -> 'ù';
				case KeyEvent.KEYCODE_9 -> 'ç';
				case KeyEvent.KEYCODE_Z -> 'w';
				case KeyEvent.KEYCODE_COMMA -> ';';
				case KeyEvent.KEYCODE_M -> ',';
				case KeyEvent.KEYCODE_PERIOD -> ':';
				case KeyEvent.KEYCODE_EQUALS -> '=';
				case KeyEvent.KEYCODE_RIGHT_BRACKET -> '$';
				case KeyEvent.KEYCODE_LEFT_BRACKET -> '^';
				case KeyEvent.KEYCODE_SLASH -> '!';
				case KeyEvent.KEYCODE_A -> 'q';
				// Unchanged letters are listed so they reach the dead-key combination in
				// onKeyDown.
				case KeyEvent.KEYCODE_E -> 'e';
				case KeyEvent.KEYCODE_I -> 'i';
				case KeyEvent.KEYCODE_O -> 'o';
				case KeyEvent.KEYCODE_U -> 'u';
				case KeyEvent.KEYCODE_Q -> 'a';
				case KeyEvent.KEYCODE_W -> 'z';
				default -> ' ';
			};
		}
	}
}
