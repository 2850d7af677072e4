/*
 * Runs a FreeCell-style card game on a full-screen MIDP canvas: it deals 52 cards into eight
 * columns, moves a cursor and dragged runs with the keypad, and draws through an off-screen
 * buffer. Key handlers and a 50 ms timer only set fields and a state code. paint then does that
 * state's drawing and card moves, and sets the state back to idle. A finished drop is logged and
 * replayed by paint, then automatic foundation moves follow, each sliding one card over eight
 * frames, until none remains and the win check runs. save and load write and read piles, counters
 * and flags in one fixed order.
 */
package com.valnezo.freecell;

import com.nokia.mid.ui.FullCanvas;
import com.valnezo.gameapi.Sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FreecellCanvas extends FullCanvas {
	private GameMIDlet midlet;
	private Sprite sprites;
	/**
	 * Selects what the next paint does. paint resets it to STATE_ONSCREEN after every frame, so
	 * any other value lasts for exactly one frame.
	 */
	int state = STATE_DRAW_TABLE;
	CardPile[] piles;
	Deck deck;
	boolean soundOn = true;
	private boolean dragEnabled = true;
	/**
	 * While true, the timer asks paint for one automatic foundation move per tick; autoMove clears
	 * it when no card qualifies.
	 */
	boolean animating = false;
	/**
	 * While true, the timer asks paint to apply the next logged move; replayMove switches to
	 * animating after the last one.
	 */
	boolean replaying = false;
	boolean dragging = false;
	private int moveCount = 0;
	private boolean blocked = false;
	private int pickedIndex;
	CardPile dragStack;
	boolean playing;
	int cursorX;
	int cursorY;
	public boolean menuRequested = false;
	public boolean won = false;
	private Image cursorImage;
	private Image winImage;
	/**
	 * Drives tickTask; keys alone never start replays, automatic moves or slide frames.
	 */
	private Timer timer = new Timer();
	private TimerTask tickTask;
	private GameStore store;
	// cursor position (column + row * 8) to pile index: row 0 tableau, row 1 free cells then foundations
	private int[] pileOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 14, 15, 8, 9, 10, 11 };
	private int pileIndex = 0;
	private int rowIndex = 0;
	private int cardIndex = 0;
	/**
	 * paint switches on these codes. Values not listed in paint's switch still draw the cursor and
	 * reset the state.
	 */
	static final int STATE_ONSCREEN = -1;
	static final int STATE_PRESSED = 0;
	static final int STATE_DRAW_TABLE = 1;
	static final int STATE_PICK_UP = 2;
	static final int STATE_PLAY_ANIMATION = 4;
	static final int STATE_AUTO = 5;
	static final int STATE_ANIMATION = 7;
	static final int STATE_DROP = 8;
	static final int STATE_WIN = 11;
	static final int STATE_BLOCKED = 15;
	static final int STATE_COLLECT = 13;
	static final int STATE_MOVING = 14;
	private byte[] bytesA = new byte[] { 2, 74, 58, -128, 64, 2, -118, 35, 66, 84, 39, 66, -108, 43, 66, -44, 47, 67, 20, 51, 67, 84, 55, 67, -108, 89, 26, 16, -94, -114, 65, 100, 96, 0 };
	private byte[] bytesB = new byte[] { 2, 74, 58, -128, 64, 0, 106, 35, 2, -80, 0 };
	private byte[] bytesC = new byte[] { 2, 74, 58, -128, 64, 0, -119, 35, 4, 28, -128, 0 };
	private int volume = 128;
	private Image buffer;
	private Graphics bufferGraphics;
	private int clipHeight;
	boolean painting = false;
	/**
	 * Each row holds a source and destination pile, and moveLogRows holds the index passed to
	 * moveCards; replayMove reads rows from replayIndex up to moveLogSize.
	 */
	private CardPile[][] moveLog;
	private int[] moveLogRows;
	private int replayIndex;
	private int moveLogSize;
	private CardPile srcPile;
	private CardPile dstPile;
	private int liftCount;
	/**
	 * Filled by moveCards from the top card down, so index 0 is the card that was on top and the
	 * one animateMove paints while sliding.
	 */
	private int[] liftedCards = new int[13];
	/**
	 * Set by an animated moveCards; while set, the timer forces STATE_MOVING each tick and
	 * keyPressed ignores keys.
	 */
	private boolean moveInProgress = false;
	/**
	 * Set when a drag is released over no valid target; the timer then forces STATE_COLLECT so
	 * animateCollect slides the cards back.
	 */
	private boolean pickPending = false;
	private int dragHeight;
	private int animStep;
	private int stateBeforeAnim;
	private int animX;
	private int animY;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	private int savedPile;
	private int savedRow;
	private int savedCard;
	private boolean bufferSaved = false;
	private CardPile heldPile = null;
	private CardPile dropPile = null;
	Image animBuffer;
	Graphics animBufferGraphics;
	Image savedBuffer;
	Graphics savedBufferGraphics;
	private int lastX;
	private int lastY;
	private int moveX;
	private int moveY;
	private int grabOffsetX;
	private int grabOffsetY;
	public int selectedSlot = 0;
	public int[] highScores = new int[5];
	public String[] highNames = new String[5];
	int scrollOffset = 0;
	int pending;
	int hintIndex = 0;
	int tick = 0;
	int pileCursor = 0;

	public FreecellCanvas(GameMIDlet midlet, GameStore store) {

		this.store = store;
		this.midlet = midlet;
		midlet.game = this;
		// Every state draws its frame into this buffer first and then copies it to the screen; the
		// drag and slide code also takes rectangles from it.
		buffer = Image.createImage(getWidth(), getHeight()+30);
		bufferGraphics = buffer.getGraphics();
		// Both 22-pixel-wide images match the card width: animBuffer holds the picture of the
		// moving cards, and savedBuffer holds the table behind them so it can be restored.
		animBuffer = Image.createImage(22, getHeight());
		animBufferGraphics = animBuffer.getGraphics();
		savedBuffer = Image.createImage(22, getHeight());
		savedBufferGraphics = savedBuffer.getGraphics();
		ImageLoader loader = new ImageLoader(midlet);
		
		this.sprites = new Sprite(loader.getImage(), 22, 26);
		// Indices 0-7 hold up to 18 cards, 8-11 up to 13 (allFoundationsFull checks these), 12-15
		// one card each (countFreeCells counts these), and 16 is dragStack.
		this.piles = new CardPile[17];

		int i;
		for (i = 0; i < 8; ++i)
			this.piles[i] = new CardPile(this, i, 18);

		for (i = 8; i < 12; ++i)
			this.piles[i] = new CardPile(this, i, 13);

		for (i = 12; i < 16; ++i)
			this.piles[i] = new CardPile(this, i, 1);

		this.dragStack = this.piles[16] = new CardPile(this, 16, 5);
		// One row per logged move, each holding a source and a destination pile.
		moveLog = new CardPile[55][2];
		moveLogRows = new int[55];

		// Runs every 50 ms from time zero. Each tick starts at most one frame. The branches are
		// checked in priority order, and requestReplay, requestAutoMove and showWinScreen only act
		// once paint has set the state back to STATE_ONSCREEN.
		this.tickTask = new TimerTask() {
			// Only one of the first three branches can act in a tick, because each returns. The
			// replay and auto branches still fall through to the playing check.
			public void run() {
				if (menuRequested && state == STATE_ONSCREEN
						&& dragEnabled && !dragging) {
					menuRequested = false;
					store.update();
					midlet.showScreen(store);
					return;
				}
				if (moveInProgress) {
					state = STATE_MOVING;
					requestRedraw();
					return;
				}
				if (pickPending) {
					state = STATE_COLLECT;
					requestRedraw();
					return;
				}
				if (replaying) {
					requestReplay();
				} else if (animating) {
					requestAutoMove();
				}
				// While playing is false, including before the first startGame, every idle tick
				// switches to the win screen.
				if (!playing)
					showWinScreen();

			}
		};
		this.timer.schedule(this.tickTask, 0L, 50L);
		try {
			cursorImage = Image.createImage("/cursor.png");
			winImage = Image.createImage("/win.png");

		} catch (Exception e) {

		}
	}

	/**
	 * Deals a new game and puts the cursor on the top card of column 0. cursorY comes from pileY
	 * here, not from cardY as in resetSelection.
	 */
	public void startGame() {
		this.won = false;
		this.playing = true;
		deal();
		pileIndex = 0;
		rowIndex = 0;
		cardIndex = piles[pileIndex].cardCount() - 1;
		cursorX = pileX(piles[pileIndex]);
		cursorY = pileY(piles[pileIndex]);
		System.out.println("IthCard=" + cardIndex + " cursory=" + cursorY);
		this.state = STATE_DRAW_TABLE;
		// Once moveCount passes 18, the game opens blocked: paint shows two messages and
		// keyPressed ignores everything but the soft keys.
		if (moveCount > 18) {
			blocked = true;
			this.state = STATE_BLOCKED;
		}
		requestRedraw();
		pending = 0;
		scrollOffset = 0;
	}

	public void resetSelection() {
		this.state = STATE_DRAW_TABLE;
		heldPile = null;
		pileIndex = 0;
		rowIndex = 0;
		cardIndex = piles[pileIndex].cardCount() - 1;
		cursorX = pileX(piles[pileIndex]);
		cursorY = cardY(piles[pileIndex], cardIndex);
		// Uses a lower limit than startGame: once moveCount passes 13, this also leaves the game
		// blocked.
		if (moveCount > 13) {
			blocked = true;
			this.state = STATE_BLOCKED;
		}
		requestRedraw();
	}

	/**
	 * Empties all 17 piles, including dragStack, and clears every motion flag so the timer starts
	 * no replay or automatic move.
	 */
	private void clearAll() {
		for (int i = 0; i < 17; ++i)
			this.piles[i].reset();

		this.heldPile = null;
		clearFlags();
		this.state = STATE_ONSCREEN;
	}

	public void clearFlags() {
		this.replaying = false;
		this.animating = false;
		this.dragging = false;
	}

	/**
	 * Adds 11, which is half the 22-pixel card width, so the cursor sits at the middle of the top
	 * card.
	 */
	private int pileX(CardPile pile) {
		return pile.topCardX() + 11;
	}

	private int pileY(CardPile pile) {
		return pile.topCardY() + 5;
	}

	/**
	 * A card index of -1 is treated as 0. When getSize reports 0, the y is taken from the last
	 * card index instead of the requested one.
	 */
	private int cardY(CardPile pile, int card) {
		if (card == -1)
			card = 0;
		if (pile.getSize() == 0)
			return pile.cardY(pile.cardCount() - 1) + 5;

		return pile.cardY(card) + 5;
	}

	/**
	 * Deals round-robin: card i goes to column i % 8, so columns 0-3 get 7 cards and columns 4-7
	 * get 6.
	 */
	public void deal() {
		clearAll();
		this.deck = new Deck();
		this.deck.shuffle();
		int k = 0;
		for (int i = 0; i < 52; ++i) {
			int card = this.deck.nextCard();
			this.piles[k++].push(card, true);

			if (k == 8)
				k = 0;
		}
		this.deck = null;
		System.gc();
		this.state = STATE_ONSCREEN;
		requestRedraw();
	}

	/**
	 * Calls made while paint is running are dropped. State changes made inside paint therefore
	 * take effect only when the timer or a key asks for a frame later.
	 */
	private void requestRedraw() {
		if (painting)
			return;

		repaint();
	}

	public void paint(Graphics g) {
		painting = true;
		switch (this.state) {
		// Idle and pressed states only copy the buffer; the cursor is drawn after the switch for
		// every state.
		case STATE_ONSCREEN:
		case STATE_PRESSED:
			g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);
			break;
		case STATE_DRAW_TABLE:
			drawTable(bufferGraphics);
			g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);
			break;
		case STATE_PICK_UP:
			drawHeld(g);
			break;
		case STATE_PLAY_ANIMATION:
			// The buffer is copied only when no animated move has started, so a slide begins on
			// the next STATE_MOVING frame.
			replayMove(bufferGraphics);
			if (!moveInProgress)
				g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);
			break;
		case STATE_AUTO:
			autoMove(bufferGraphics);
			g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);
			break;
		case STATE_ANIMATION:
			g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);
			animateSlide(g);
			break;
		case STATE_DROP:
			drawDrop(bufferGraphics);
			g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);
			break;
		case STATE_WIN:
			g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);
			drawWin(g);
			break;
		case STATE_BLOCKED:
			drawTable(bufferGraphics);
			g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);

			g.setFont(Font
					.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

			g.setColor(0xFF0000);
			g.drawString(Texts.getString(33), getWidth()/2,
					getHeight() / 2 - 13, Graphics.HCENTER | g.BASELINE);

			g.drawString(Texts.getString(34), getWidth()/2,
					getHeight() / 2 + 13, Graphics.HCENTER | Graphics.BASELINE);

			break;
		case STATE_COLLECT:
			animateCollect(bufferGraphics);
			g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);
			break;
		case STATE_MOVING:
			animateMove(bufferGraphics);
			g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);
		}

		g.drawImage(cursorImage, cursorX + 3, cursorY, Graphics.TOP | Graphics.LEFT);
		this.state = STATE_ONSCREEN;
		painting = false;
	}

	/**
	 * Finds at most one card to send to a foundation. safe starts at 13 and drops to the lowest
	 * foundation top rank; an empty foundation yields -2, so safe becomes -1. Example: tops of
	 * ranks 2, 4, 3, 5 give safe 3, so a rank-3 card goes onto the first foundation that is empty
	 * or shares its suit. A rank-4 card needs a same-suit top of rank 3. Columns and free cells
	 * (0-7, 12-15) are scanned in index order.
	 */
	void autoMove(Graphics g) {
		int safe = 13;
		for (int i = 8; i < 12; ++i) {
			if (rankOf(this.piles[i].topCard()) < safe)
				safe = rankOf(this.piles[i].topCard());
		}

		++safe;
		for (int i = 0; i < 16; ++i) {
			if ((i < 8) || (i > 11)) {
				int card = this.piles[i].topCard();
				if (card == -1)
					continue;

				if (rankOf(card) == safe) {
					for (int j = 8; j < 12; ++j) {
						if (this.piles[j].isEmpty()) {
							moveTopCard(g, this.piles[i], this.piles[j]);
							return;
						}

						if (card / 13 != this.piles[j].topCard() / 13)
							continue;

						moveTopCard(g, this.piles[i], this.piles[j]);
						return;
					}
				} else if (rankOf(card) == safe + 1) {
					for (int j = 8; j < 12; ++j) {
						if (this.piles[j].isEmpty())
							continue;

						if (((rankOf(card) != rankOf(this.piles[j]
								.topCard()) + 1)
								|| (card / 13 != this.piles[j]
										.topCard() / 13)))
							continue;

						moveTopCard(g, this.piles[i], this.piles[j]);
						return;
					}
				}
			}
		}
		// No card qualified: automatic play ends, dragging is allowed again, and a full set of
		// foundations ends the game and adds 5 to moveCount.
		this.animating = false;
		this.replayIndex = (this.moveLogSize - 1);
		this.dragEnabled = true;
		if (allFoundationsFull()) {
			this.playing = false;
			this.moveCount += 5;
		}
	}

	/**
	 * Starts an animated single-card move and logs it. The logged row is the source's cardCount()
	 * - 1, read after moveCards has already popped the card.
	 */
	void moveTopCard(Graphics g, CardPile pile, CardPile pile2) {
		moveCards(g, pile, pile2, pile.cardCount() - 1, true);
		this.moveLog[this.moveLogSize][0] = pile;
		this.moveLog[this.moveLogSize][1] = pile2;
		this.moveLogRows[this.moveLogSize] = (pile.cardCount() - 1);
		this.moveLogSize += 1;
	}

	/**
	 * Applies one logged move at once, with no slide. When the last entry is done, control passes
	 * to the automatic-move phase.
	 */
	void replayMove(Graphics g) {
		if (!this.replaying)
			return;

		moveCards(g, this.moveLog[this.replayIndex][0],
				this.moveLog[this.replayIndex][1],
				this.moveLogRows[this.replayIndex], false);

		this.replayIndex += 1;
		if (this.replayIndex >= this.moveLogSize) {
			this.replaying = false;
			this.animating = true;
		}
	}

	/**
	 * For a card index i, lifts every card from the top down to i into liftedCards. Without
	 * animation it pushes them onto pile2 in reverse, which keeps their order. With animation it
	 * only records the endpoints and arms animateMove, which does the pushes later. A null pile2
	 * re-pushes the top card of a type-2 pile.
	 */
	void moveCards(Graphics g, CardPile pile, CardPile pile2, int i, boolean animate) {
		if (pile2 != null) {
			this.liftCount = 0;
			int card;
			if (animate) {
				this.srcPile = pile;
				this.dstPile = pile2;
				this.moveInProgress = true;
				this.pickPending = false;
				this.bufferSaved = false;
				this.animStep = 0;
				this.stateBeforeAnim = this.state;
				this.fromX = pile.topCardX();
				this.fromY = pile.topCardY();
				this.toX = pile2.topCardX();
				this.toY = pile2.topCardY();
				for (int k = pile.cardCount() - 1; k >= i; --k) {
					card = pile.getCard(pile.cardCount() - 1);
					this.liftedCards[(this.liftCount++)] = card;
					pile.popAndDraw(g);
				}

				return;
			}
			for (int j = pile.cardCount() - 1; j >= i; --j) {
				card = pile.getCard(pile.cardCount() - 1);
				this.liftedCards[(this.liftCount++)] = card;
				pile.popAndDraw(g);
			}

			for (int j = this.liftCount - 1; j >= 0; --j) {
				pile2.pushAndDraw(g, this.liftedCards[j], true);
			}

		} else if (pile.getType() == 2) {
			pile.pushAndDraw(g, pile.popAndDraw(g), true);
		}
	}

	/**
	 * Slides the released drag run from its last drawn position back to the toX/toY recorded at
	 * pick-up over steps 0-6. Step 7 only restores the background. On the call after that the
	 * cards go back onto heldPile and the cursor returns to its saved place. Example: fromX 10,
	 * toX 80, step 3 gives 10 + 3 * 70 / 7 = 40.
	 */
	private void animateCollect(Graphics g) {
		if (this.animStep > 7) {
			for (int i = 0; i < this.dragStack.cardCount(); ++i) {
				this.heldPile.push(this.dragStack.getCard(i), true);
			}
			this.heldPile.paintPile(g);
			this.pileIndex = this.savedPile;
			this.rowIndex = this.savedRow;
			this.cursorX = pileX(this.heldPile);
			this.cursorY = cardY(this.heldPile, this.savedCard);
			this.pickPending = false;
			return;
		}
		// Restores the table saved at the previous frame's position before drawing the run at the
		// new one, so no copy of the run is left behind.
		if (this.bufferSaved) {
			g.setClip(this.animX, this.animY, 22, this.dragHeight);
			g.drawImage(this.savedBuffer, this.animX, this.animY, g.TOP | g.LEFT);
		}
		if (this.animStep == 7) {
			++this.animStep;
			g.setClip(0, 0, getWidth(), getHeight());
			return;
		}
		this.animX = (this.fromX + this.animStep * (this.toX - this.fromX) / 7);
		this.animY = (this.fromY + this.animStep * (this.toY - this.fromY) / 7);
		this.savedBufferGraphics.drawImage(this.buffer, -this.animX, -this.animY, g.TOP | g.LEFT);

		this.bufferSaved = true;
		g.setClip(this.animX, this.animY, 22, this.dragHeight);
		g.drawImage(this.animBuffer, this.animX, this.animY, g.TOP | g.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());
		++this.animStep;
	}

	/**
	 * Same eight-step interpolation as animateCollect, but it paints only the single sprite
	 * liftedCards[0] and finally pushes all lifted cards onto dstPile and clears moveInProgress.
	 */
	private void animateMove(Graphics g) {
		if (this.animStep > 7) {
			for (int i = this.liftCount - 1; i >= 0; --i) {
				this.dstPile.pushAndDraw(g, this.liftedCards[i], true);
			}
			this.moveInProgress = false;
			this.state = this.stateBeforeAnim;
			return;
		}
		if (this.bufferSaved) {
			g.setClip(this.animX, this.animY, 22, 26);
			g.drawImage(this.savedBuffer, this.animX, this.animY, g.TOP | g.LEFT);

			g.setClip(0, 0, getWidth(), getHeight());
		}
		if (this.animStep == 7) {
			++this.animStep;
			return;
		}
		this.animX = (this.fromX + this.animStep * (this.toX - this.fromX) / 7);
		this.animY = (this.fromY + this.animStep * (this.toY - this.fromY) / 7);
		this.savedBufferGraphics.drawImage(this.buffer, -this.animX, -this.animY, g.TOP | g.LEFT);

		this.bufferSaved = true;
		sprites.setFrame(this.liftedCards[0]);
		sprites.setPosition(this.animX, this.animY);
		sprites.paint(g);
		++this.animStep;
	}

	void drawTable(Graphics g) {
		g.setColor(0, 128, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < 16; ++i)
			this.piles[i].paintPile(g);
	}

	/**
	 * Paints card as a sprite frame when enabled and non-negative. Otherwise it fills the slot
	 * with table green and outlines it for types 0 and 1.
	 */
	void drawSlot(Graphics g, boolean enabled, int x, int y, int card, int type,
			int flags) {
		if (enabled && (card >= 0)) {
			sprites.setFrame(card);
			sprites.setPosition(x, y);
			sprites.paint(g);
		} else {
			g.setColor(0, 128, 0);
			g.fillRect(x, y, 22, 26);
			if ((type == 1) || (type == 0)) {
				g.setColor(0);
				g.drawRect(x, y, 21, 25);
			}
		}
	}

	/**
	 * The lifted run's height is 26 for the picked card plus 11 for each card above it; for
	 * example, 3 cards give 26 + 22 = 48.
	 */
	void drawHeld(Graphics g) {
		if (this.heldPile == null)
			return;

		int cardX = this.heldPile.cardX(this.pickedIndex);
		int cardY = this.heldPile.cardY(this.pickedIndex);

		int height = 26 + 11 * (this.heldPile.cardCount() - this.pickedIndex - 1);
		drawDragging(g, cardX, cardY, 22, height);
	}

	/**
	 * Order matters: the picture of the run is copied into animBuffer before the cards move from
	 * heldPile into dragStack and are erased from the buffer. Only then is the bare table saved
	 * into savedBuffer for later restores.
	 */
	void drawDragging(Graphics g, int x, int y, int width, int height) {
		this.clipHeight = height;
		this.animBufferGraphics.drawImage(this.buffer, -x, -y, g.TOP | g.LEFT);
		this.dragStack.reset();
		for (int i = this.pickedIndex; i < this.heldPile.cardCount(); ++i) {
			this.dragStack.push(this.heldPile.getCard(i), true);
		}
		for (int i = this.heldPile.cardCount() - 1; i >= this.pickedIndex; --i) {
			this.heldPile.popAndDraw(this.bufferGraphics);
		}
		this.heldPile.drawBackground(this.bufferGraphics, this.buffer);
		this.heldPile.paintPile(this.bufferGraphics);
		this.savedBufferGraphics.drawImage(this.buffer, -x, -y, g.TOP | g.LEFT);
		g.setClip(x + 1, y + 1, width, height);
		g.drawImage(this.animBuffer, x + 1, y + 1, g.TOP | g.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Each frame redraws the table saved at the previous position, saves the table at the new
	 * position, and draws the run image there; lastX and lastY then track the new spot.
	 */
	private void animateSlide(Graphics g) {
		g.setClip(-this.moveX, -this.moveY, 22, this.clipHeight);
		g.drawImage(this.savedBuffer, this.lastX, this.lastY, g.TOP | g.LEFT);
		this.savedBufferGraphics.drawImage(this.buffer, -this.moveX, -this.moveY, g.TOP | g.LEFT);
		this.lastX = this.moveX;
		this.lastY = this.moveY;
		g.setClip(this.moveX, this.moveY, 22, this.clipHeight);
		g.drawImage(this.animBuffer, this.moveX, this.moveY, g.TOP | g.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Puts the dragged cards back onto heldPile first. A drop on another pile is then logged
	 * through startMove and carried out by the replay, not here.
	 */
	private void drawDrop(Graphics g) {
		for (int i = 0; i < this.dragStack.cardCount(); ++i) {
			this.heldPile.push(this.dragStack.getCard(i), true);
		}
		g.drawImage(this.savedBuffer, this.lastX, this.lastY, g.TOP | g.LEFT);
		if ((this.dropPile != null) && (this.dropPile != this.heldPile))
			startMove(this.heldPile, this.dropPile, this.pickedIndex);
		else
			this.heldPile.paintPile(g);
	}

	private void drawWin(Graphics g) {
		g.drawImage(winImage, (getWidth() - winImage.getWidth()) / 2,
				(getHeight() - winImage.getHeight()) / 2, g.TOP | g.LEFT);
	}

	/**
	 * Handles held arrow keys much like keyPressed, but the cursor always lands on card 0 of the
	 * new pile. When dragging, free-cell and foundation targets get 1 pixel down instead of 11.
	 */
	public void keyRepeated(int keyCode) {
		int action = getGameAction(keyCode);

		// Other repeated keys are ignored.
		if ((action != RIGHT) && (action != LEFT) && (action != UP)
				&& (action != DOWN))
			return;
		if (action == RIGHT) {
			if (this.pileIndex < 7)
				this.pileIndex += 1;
		} else if (action == LEFT) {
			if (this.pileIndex > 0)
				this.pileIndex -= 1;
		} else if (action == DOWN) {
			if (this.rowIndex > 0) {
				this.rowIndex -= 1;
			} else {
				int nextY = cardY(this.piles[this.pileIndex], this.cardIndex + 1);
				// DOWN moves to the next card only while its y is not below the pile's top card.
				if (nextY <= pileY(this.piles[this.pileIndex])) {
					this.cursorY = nextY;
					this.cardIndex += 1;
					requestRedraw();
					return;
				}
			}
		} else if (action == UP) {
			if ((this.rowIndex == 0) && (this.cardIndex > findRunStart())
					&& (!this.dragging)) {
				this.cardIndex -= 1;
				this.cursorY = cardY(this.piles[this.pileIndex], this.cardIndex);
				requestRedraw();
				return;
			}

			if (this.rowIndex < 1)
				this.rowIndex += 1;
		}
		this.cardIndex = 0;
		// pileOrder maps column plus row times 8 to a pile index, so row 1 reaches free cells and
		// foundations.
		CardPile pile = this.piles[this.pileOrder[(this.pileIndex + this.rowIndex * 8)]];
		this.cursorX = pileX(pile);
		if (!this.dragging)
			if (this.rowIndex == 0)
				this.cursorY = cardY(pile, 0);
			else
				this.cursorY = pileY(pile);
		else {
			this.cursorY = pileY(pile);
			this.cursorX += 1;
			if (this.rowIndex == 1) {
				this.cursorY += 1;
			} else {
				this.cursorY += 11;
				// Keeps the dragged run on screen: for a height of 208, a y of 211 exceeds 197 and
				// becomes 189.
				if (this.cursorY > getHeight() - 11){
					this.cursorY -= 22;
				}
			}
		}
		if ((this.dragging) && (this.state == STATE_ONSCREEN)) {
			// Subtracting the grab offset keeps the cards at the same place relative to the cursor
			// as when they were picked up.
			this.moveX = (this.cursorX - this.grabOffsetX);
			this.moveY = (this.cursorY - this.grabOffsetY);
			this.state = STATE_ANIMATION;
		}
		requestRedraw();
	}

	/**
	 * Walks down from the second card from the top while each card is one rank above the next with
	 * the opposite colour. The run found is then capped to free cells plus one. Example: 7 cards,
	 * run at indices 3-6, 2 free cells gives 7 - 2 - 1 = 4.
	 */
	private int findRunStart() {
		int i = this.piles[this.pileIndex].cardCount() - 2;
		while ((i >= 0)
				&& (canAlternate(this.piles[this.pileIndex].getCard(i),
						this.piles[this.pileIndex].getCard(i + 1)))) {
			--i;
		}
		++i;

		if (this.piles[this.pileIndex].cardCount() - i > countFreeCells() + 1) {
			i = this.piles[this.pileIndex].cardCount() - countFreeCells() - 1;
		}
		return i;
	}

	private int countFreeCells() {
		int empty = 0;
		for (int i = 12; i <= 15; ++i) {
			if (this.piles[i].isEmpty())
				empty += 1;
		}
		return empty;
	}

	/**
	 * Checks run in this order: soft keys, blocked, not playing (any key deals), running
	 * animations, dragging with fire, arrows, then fire to pick up.
	 */
	public void keyPressed(int keyCode) {
		// Soft keys -6 and -7 work even while blocked. The timer opens the menu only when
		// the canvas is idle, drag is enabled and nothing is being dragged.
		if ((keyCode == -6) || (keyCode == -7)) {
			this.menuRequested = true;
			return;
		}
		if (this.blocked)
			return;
		if (!this.playing) {
			startGame();
			return;
		}
		if (this.moveInProgress)
			return;
		if (this.pickPending)
			return;

		int action = getGameAction(keyCode);
		// A drop looks for the pile under the cursor. Its own pile cancels the drag, a valid
		// target is dropped on, and anything else falls through to a slide back.
		if ((this.dragging) && ((keyCode == KEY_NUM5) || (action == FIRE))) {
			for (int i = 0; i < 16; ++i) {
				if (this.piles[i].containsPoint(this.cursorX, this.cursorY)) {
					if (this.piles[i] == this.heldPile) {
						dropOn(null);
						return;
					}

					if (canDrop(this.dragStack, this.piles[i], 0)) {
						if (i <= 7) {
							this.cardIndex = this.piles[i].getSize();
						}
						dropOn(this.piles[i]);
						return;
					}
				}
			}
			this.pickPending = true;
			this.liftCount = 0;
			this.dstPile = this.heldPile;
			this.srcPile = this.piles[this.pileIndex];
			this.bufferSaved = false;
			// Sized like drawHeld: 26 plus 11 for each extra card, so the restore clip covers the
			// whole run.
			this.dragHeight = (26 + 11 * (this.dragStack.cardCount() - 1));
			this.animStep = 0;
			this.stateBeforeAnim = this.state;
			this.fromX = this.lastX;
			this.fromY = this.lastY;
			this.dragging = false;
			return;
		}
		if ((action == RIGHT) || (action == LEFT) || (action == UP)
				|| (action == DOWN)) {
			if (action == RIGHT) {
				if (this.pileIndex < 7)
					this.pileIndex += 1;
			} else if (action == LEFT) {
				if (this.pileIndex > 0)
					this.pileIndex -= 1;
			} else if (action == DOWN) {
				if (this.rowIndex > 0) {
					this.rowIndex -= 1;
				} else {
					if (!this.dragging) {
						int nextY = cardY(
								this.piles[this.pileIndex], this.cardIndex + 1);
						if (nextY <= pileY(this.piles[this.pileIndex])) {
							this.cursorY = nextY;
							this.cardIndex += 1;
							requestRedraw();
							return;
						}
					} else {
						return;
					}
				}
			} else if (action == UP) {
				if ((this.rowIndex == 0) && (this.cardIndex > findRunStart())
						&& (!this.dragging)) {
					this.cardIndex -= 1;
					this.cursorY = cardY(
							this.piles[this.pileIndex], this.cardIndex);
					requestRedraw();
					return;
				}
				if (this.rowIndex < 1)
					this.rowIndex += 1;
			}
			CardPile pile = this.piles[this.pileOrder[(this.pileIndex + this.rowIndex * 8)]];
			this.cursorX = pileX(pile);
			if (!this.dragging) {
				if (this.pileIndex < 8) {
					this.cardIndex = findRunStart();
					this.cursorY = cardY(pile, this.cardIndex);
				} else {
					this.cursorY = cardY(pile, 0);
				}
			} else {
				this.cursorX += 1;
				this.cursorY = pileY(pile);

				this.cursorY += 11;
				if (this.cursorY > getHeight() - 11)
					this.cursorY -= 22;
			}
			if ((this.dragging) && (this.state == STATE_ONSCREEN)) {
				this.moveX = (this.cursorX - this.grabOffsetX);
				this.moveY = (this.cursorY - this.grabOffsetY);
				this.state = STATE_ANIMATION;
			}
			requestRedraw();
			return;
		}
		if ((this.animating) || (this.replaying))
			return;

		if (this.state != STATE_ONSCREEN)
			return;

		if ((keyCode == KEY_NUM5) || (action == FIRE)) {
			for (int i = 0; i < 16; ++i) {
				// Only columns and free cells can be picked from; foundations 8-11 are skipped.
				if ((i < 8) || (i > 11)) {
					int startIndex = this.piles[i]
							.findCardAt(this.cursorX, this.cursorY);
					switch (startIndex) {
					case -1:
						continue;
					default:
						this.heldPile = this.piles[i];
						this.pickedIndex = startIndex;
						if (!canMoveRun(this.heldPile, startIndex))
							return;
						this.dragging = true;
						this.state = STATE_PICK_UP;
						this.lastX = this.piles[i].cardX(startIndex);
						this.lastY = this.piles[i].cardY(startIndex);
						this.toX = this.lastX;
						this.toY = this.lastY;
						this.savedPile = this.pileIndex;
						this.savedRow = this.rowIndex;
						this.savedCard = this.cardIndex;
						this.grabOffsetX = (this.cursorX - this.lastX);
						this.grabOffsetY = (this.cursorY - this.lastY);
						requestRedraw();
						return;
					}
				}
			}
		}
	}

	/**
	 * The ordering test reads piles[pileIndex], the column under the cursor, while the empty and
	 * length tests use pile. The run from row up may be at most free cells plus one cards long.
	 */
	private boolean canMoveRun(CardPile pile, int row) {
		if (pile.isEmpty())
			return false;
		for (int i = pile.cardCount() - 2; i >= row; --i) {
			if (!canAlternate(this.piles[this.pileIndex].getCard(i),
					this.piles[this.pileIndex].getCard(i + 1))) {
				return false;
			}
		}
		if (pile.cardCount() - row <= countFreeCells() + 1) {
			return true;
		}
		return false;
	}

	public void keyReleased(int keyCode) {
	}

	/**
	 * A null pile means a cancelled drop: drawDrop then just repaints the run on heldPile.
	 */
	private void dropOn(CardPile pile) {
		this.dropPile = pile;
		this.dragging = false;
		this.state = STATE_DROP;
		requestRedraw();
	}

	/**
	 * Sets won on every move and disables the menu until autoMove finishes. It also restarts the
	 * log with this single move, so the timer replays it and then begins automatic play.
	 */
	boolean startMove(CardPile fromPile, CardPile toPile, int index) {
		this.won = true;
		this.dragEnabled = false;
		this.animating = false;
		this.replaying = true;
		this.moveLogSize = 0;
		this.replayIndex = 0;
		logMove(fromPile, toPile, index);
		this.heldPile = null;
		return true;
	}

	void logMove(CardPile fromPile, CardPile toPile, int index) {
		this.moveLog[this.moveLogSize][0] = fromPile;
		this.moveLog[this.moveLogSize][1] = toPile;
		this.moveLogRows[this.moveLogSize] = index;
		this.moveLogSize += 1;
	}

	/**
	 * A type-0 target takes one card only when it is empty and the source is not type 1. A type-1
	 * target accepts only the source's top card, checked by canStackOnto. A type-2 target accepts
	 * anything when empty, else a card one rank below its top in the other colour.
	 */
	boolean canDrop(CardPile pile, CardPile pile2, int index) {
		if ((pile == null) || (pile == pile2))
			return false;
		if ((pile2.getType() == 0)
				&& (pile2.cardCount() + pile.cardCount() > 1 || pile
						.getType() == 1))
			return false;
		switch (pile2.getType()) {
		case 0:
			return pile2.cardCount() == 0;
		case 1:
			if (index != pile.cardCount() - 1)
				return false;

			return canStackOnto(pile.topCard(), pile2.topCard());
		case 2:
			if (pile2.isEmpty())
				return true;

			return canAlternate(pile2.topCard(), pile.getCard(index));
		}

		return false;
	}

	/**
	 * An empty target (card -1) takes only a rank -1 card. Otherwise key must share card's suit
	 * and be one rank higher; for example, 14 on 13 gives suit 1 both and rank 1 = 0 + 1.
	 */
	boolean canStackOnto(int key, int card) {
		if (card == -1) {
			if (rankOf(key) == -1)
				return true;

		} else if ((key / 13 == card / 13)
				&& (rankOf(key) == rankOf(card) + 1))
			return true;

		return false;
	}

	boolean canAlternate(int card, int card2) {
		if (suitColor(card) == suitColor(card2))
			return false;

		if (rankOf(card) == rankOf(card2) + 1)
			return true;

		return false;
	}

	/**
	 * Suit is key / 13 and rank key % 13, except that 12 maps to -1 so that card ranks below 0;
	 * for example, 25 gives -1. Negative keys, as from an empty pile, give -2.
	 */
	int rankOf(int key) {
		if (key < 0)
			return -2;

		int i = key % 13;
		if (i == 12)
			return -1;

		return i;
	}

	/**
	 * Suits 0 and 3 share colour 0, suits 1 and 2 colour 1; for example, 40 / 13 = 3 gives 0.
	 */
	int suitColor(int key) {
		int i = key / 13;
		if ((i == 0) || (i == 3)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Like requestAutoMove and showWinScreen, acts only when idle, so it never overrides a frame
	 * already queued.
	 */
	void requestReplay() {
		if (this.state != STATE_ONSCREEN)
			return;

		this.state = STATE_PLAY_ANIMATION;
		requestRedraw();
	}

	void requestAutoMove() {
		if (this.state != STATE_ONSCREEN)
			return;

		this.state = STATE_AUTO;
		requestRedraw();
	}

	/**
	 * Besides the check, a true result also clears playing.
	 */
	boolean allFoundationsFull() {
		for (int i = 8; i < 12; ++i) {
			if (this.piles[i].cardCount() != 13)
				return false;
		}

		this.playing = false;
		return true;
	}

	public void showWinScreen() {
		if (this.state != STATE_ONSCREEN)
			return;

		this.state = STATE_WIN;
		requestRedraw();
	}

	public boolean isWon() {
		return this.won;
	}

	public void setVolume(int value) {
		this.volume = value;
	}

	public int getVolume() {
		return this.volume;
	}

	/**
	 * Pre-increments moveCount, so every save raises the counter and stores the new value. Piles
	 * 0-15 are written as a count followed by their cards, then the flags, volume and sound
	 * setting; dragStack is not written.
	 */
	public byte[] save() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		for (int i = 0; i < 16; ++i) {
			out.writeInt(this.piles[i].cardCount());
			for (int j = 0; j < this.piles[i].cardCount(); ++j) {
				out.writeInt(this.piles[i].getCard(j));
			}
		}
		out.writeInt(++this.moveCount);
		out.writeBoolean(this.animating);
		out.writeBoolean(this.replaying);
		out.writeBoolean(this.dragging);
		out.writeBoolean(this.playing);
		out.writeBoolean(this.won);
		out.writeInt(this.volume);
		out.writeBoolean(this.soundOn);
		out.flush();
		return bos.toByteArray();
	}

	/**
	 * Must read fields in exactly the order save writes them; each pile is resized to its stored
	 * count before its cards are set.
	 */
	public void load(byte[] data) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bin);
		for (int i = 0; i < 16; ++i) {
			int cardCount = in.readInt();
			this.piles[i].setSize(cardCount);
			for (int j = 0; j < cardCount; ++j) {
				this.piles[i].setCard(j, in.readInt());
			}
		}
		this.moveCount = in.readInt();
		this.animating = in.readBoolean();
		this.replaying = in.readBoolean();
		this.dragging = in.readBoolean();
		this.playing = in.readBoolean();
		this.won = in.readBoolean();
		this.volume = in.readInt();
		this.soundOn = in.readBoolean();

	}
}
