package com.valnezo.freecell;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pile of cards on the board
 */
class CardPile {
	
	/** Number of cards in pile **/
	private int size;
	
	/** Array of cards in pile **/
	private int[] cards;	
	
	/** Type of pile (0 free cell, 1 foundation, 2 tableau) **/
	private int type;
	
	/** Pile column **/
	private int column;
	
	/** Cursor position **/
	private int cursor;
	private FreecellCanvas owner;
	
	/** Maximum size of pile **/
	private int capacity;

	/** Board top left origin x **/
	private int baseX = 0;
	/** Board top left origin y **/
	private int baseY = 0;
	
	public CardPile(FreecellCanvas owner, int column, int maxSize) {
		this.owner = owner;
		this.column = column;
		capacity = maxSize;
		// Column ranges set the type: 0-7 tableau, 8-11 foundation, 12-15 free cell, and anything
		// higher the release type 3.
		if (column <= 7) { // tableau
			type = 2;
		} else if (column <= 11) { // foundation
			type = 1;
		} else if (column <= 15) { // freecell
			type = 0;
		} else { // release
			type = 3;
		}
		// Capacity is fixed here. Pushing past it throws, because push does no bounds check.
		cards = new int[maxSize];
		reset();
	}

	/**
	 * Reset pile
	 */
	public void reset() {
		for (int i = 0; i < capacity; i++) {
			cards[i] = -1;
		}
		size = 0;
		cursor = 0;
		layout();
	}

	/**
	 * Card on top of pile, or -1 if the pile is empty
	 */
	public int topCard() {
		if ((size < 1))
			return -1;
		return cards[size - 1];
	}

	/**
	 * Check if pile is empty
	 * @return True if pile is empty
	 */
	public boolean isEmpty() {
		return (size == 0);
	}

	/**
	 * Set screen positions (Board)
	 */
	public void layout() {
		switch (type) {
		case 0: // freecell
			baseY = 0;
			// The free cells, columns 12 to 15, sit at x 0, 21, 42 and 63.
			baseX = (column - 12) * 21;
			break;
		case 1: // foundation
			baseY = 0;
			// The foundations sit at 7 + (column - 4) * 21, so columns 8 to 11 land at x 91, 112,
			// 133 and 154.
			baseX = 7 + (column - 4) * 21;
			break;
		case 2: // tableau
			baseY = 27;
			// Tableau column 3 sits at x = 4 + 3 * 21 = 67.
			baseX = 4 + column * 21;
			break;
		// The release type gets no position, and its origin stays at 0, 0.
		default:
			break;
		}
	}
	
	/**
	 * Check if pile contains point
	 * @param x : x point
	 * @param y : y point
	 */
	public boolean containsPoint(int x, int y) {
		if (type == 2) {
			/* if we hit the slot */
			if (x >= baseX && x <= baseX + 22 && y >= baseY)
				return true;
		} else if (type == 1 || type == 0) {
			if (x >= baseX && x <= baseX + 22 && y >= baseY && y <= baseY + 26)
				return true;
		}
		return false;
	}
	
	/**
	 * Find card at point
	 * @param x : x-coordinate of point
	 * @param y : y-coordinate of point
	 */
	public int findCardAt(int x, int y) {
		// check empty column
		if (size == 0 && (x < baseX || x > baseX + 22 || y < baseY
				|| y > baseY + 26))
			return -1;
		// go trough cards and check if any of them is hit
		for (int i = size - 1; i >= 0; i--)
			if (isCardHit(i, x, y))
				return i;
		return -1;
	}

	/** 
	 * Is card hit
	 * @param index : index of card to check
	 * @param x : x of hit
	 * @param y : y of hit
	 */
	private boolean isCardHit(int index, int x, int y) {
		int cy = cardY(index);
		if (x < baseX || x > baseX + 22 || y < cy || y > cy + 26)
			return false;
		return true;
	}
	
	/**
	 * card x
	 * @param index : index of card
	 */
	public int cardX(int index) {
		return baseX;
	}

	/**
	 * card y
	 * @param index : index of card
	 */
	public int cardY(int index) {
		int cy = baseY;
		switch (type) {
		case 2: // tableau
			if (size < 1)
				return cy;
			// Tableau cards fan down 11 pixels apart, so index 3 is drawn at baseY + 33.
			return baseY + 11 * index;
		}
		return cy;
	}

	/** 
	 * Location of topcard on x-axis
	 */
	public int topCardX() {
		// On an empty pile this passes -1, and cardX ignores the index.
		return cardX(size - 1);
	}

	/**
	 * Location of topcard on y-axis
	 */
	public int topCardY() {
		return cardY(size - 1);
	}

	/** 
	 * Push cards
	 * @param id : id of card
	 * @param exact : flag
	 */
	void push(int id, boolean exact) {
		// The exact flag has no effect here, and nothing checks against capacity.
		size++;
		cards[size - 1] = id;
	}

	/** 
	 * Push card and draw it
	 * @param g : graphics
	 * @param id : id of card
	 * @param exact : flag
	 */
	void pushAndDraw(Graphics g, int id, boolean exact) {
		push(id, exact);
		drawTop(g);
	}
	
	/**
	 * Pop card and draw next one on top
	 * @param g : graphics
	 */
	int popAndDraw(Graphics g) {
		if (size == 0)
			return -1;
		int id = cards[size - 1];
		// The old top is redrawn with face false before the count drops, and then the new top is
		// drawn over it.
		drawCard(g, false, size - 1);
		size--;
		cards[size] = -1;
		drawTop(g);
		return id;
	}
	
	/** 
	 * Get amount of cards in pile
	 */
	public int cardCount() {
		return size;
	}

	/**
	 * Set size of pile
	 */
	public void setSize(int size) {
		// Only the count changes. The slots above the new size are not reset to -1, so the caller
		// must keep the cards consistent.
		this.size = size;
	}
	
	/** Get size of pile **/
	public int getSize() { return size; }
	/** Get card id **/
	public int getCard(int ix) { return cards[ix]; }
	/** Set card id **/
	public void setCard(int ix, int id) { cards[ix] = id; }
	/** Get type **/
	int getType() { return type; }

	/**
	 * Draw card at index
	 */
	void drawCard(Graphics g, boolean face, int index) {
		owner.drawSlot(g, face
				, cardX(index), cardY(index)
				, cards[index]
				, type, index);
	}

	/**
	 * Draw pile background
	 */
	void drawBackground(Graphics g, Image background) {
		g.setColor(0, 128, 0);
		g.fillRect(baseX, baseY, 22, cardY(size - 1) + 26);
	}

	/**
	 * Draw top card
	 */
	void drawTop(Graphics g) {
		// An empty pile draws slot 0 with face false; after reset, that slot holds -1.
		if (isEmpty())
			drawCard(g, false, 0);
		else
			drawCard(g, true, size - 1);
	}

	/**
	 * Paint pile
	 */
	public void paintPile (Graphics g) {
		int i;
		if (isEmpty()) {
			drawCard(g, false, 0);
		} else if (type == 2 || type == 0) {
			for (i = 0; i < size; i++) {
				drawCard(g, true, i);
			}
		} else {
			drawCard(g, true, size - 1);
		}
	}
	
}
