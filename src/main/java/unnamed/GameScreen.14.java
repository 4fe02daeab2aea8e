package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    volatile int pending;
    protected char[] label;
    protected int[] cameraPos;
    private int mode;
    private int[] segmentLengths;
    private char[] upArrowChars;
    private char[] downArrowChars;
    private int status;
    public int screenWidth;
    public int screenHeight;
    public short[] scrollTable;
    public int scrollIndex;
    int counter;

    private int drawTextBox(Graphics graphics, int left, int top, int right, int height, Animation text,
                            Animation textSkin, Animation anim) {
        int lineHeight = anim.getLineHeight();
        // Two extra pixels between lines, so a line height of 12 gives a 14-pixel spacing.
        int lineSpacing = lineHeight + 2;
        // Leaves room for one arrow row of the skin's line height above the text and one below.
        int textAreaHeight = height - 2 * textSkin.getLineHeight();

        // Counted against the full height, not the area between the arrows.
        int linesPerPage = height / lineSpacing;
        int lineCount = text.getLineCount();
        boolean showUpArrow = false;
        boolean showDownArrow = false;

        int usedHeight;
        int textEndY;
        int textStartY;
        if (lineCount > linesPerPage) {
            // keep only whole lines and centre them between the arrows, then apply the scroll offset
            usedHeight = textAreaHeight / lineSpacing * lineSpacing;
            int areaTop = top + textSkin.getLineHeight() + (textAreaHeight - usedHeight) / 2;
            textEndY = areaTop - 1 + usedHeight + 2;
            // Each scrollTable entry spans 8 shorts; the scroll offset is the product of the
            // entry's element 0 and element 3.
            int scrollBase = scrollIndex << 3;
            textStartY = areaTop - scrollTable[scrollBase] * scrollTable[scrollBase + 3];
            if (!isSettled()) {
                showUpArrow = true;
            }
            if (!isSlotEmpty()) {
                showDownArrow = true;
            }
        } else {
            textStartY = top;
            usedHeight = lineCount * lineSpacing;
            textEndY = top - 1 + usedHeight + 2;
        }

        if (graphics != null) {
            char[][][] aC = text.getParagraphs();
            loop:
            for (int id = 0; id < aC.length; id++) {
                int rowid = 0;
                graphics.setColor(16777215);
                for (; rowid < text.getParagraphs()[id].length; rowid++) {
                    textStartY += lineSpacing;
                    if (textStartY + lineSpacing > textEndY) {
                        break loop;
                    }
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (showUpArrow) {
                textSkin.drawText(graphics, upArrowChars, (left + right) / 2, top, Graphics.TOP | Graphics.HCENTER);
            }
            if (showDownArrow) {
                textSkin.drawText(graphics, downArrowChars, (left + right) / 2, top + height - lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
            // A box that fits reports only the height its lines use; a scrolling box reports the
            // whole height.
            if (lineCount <= linesPerPage) {
                return usedHeight;
            }
            return height;
        }

        if (lineCount <= linesPerPage) {
            return usedHeight;
        }
        return height;
    }

    private int[] layoutLines(Graphics graphics, int leftX, int y, int textWidth,
                              int textAreaHeight, int i, int pg, Animation layoutOnly,
                              int[] graphicsViewHint, Animation g,
                              Animation gr, int text) {
        int y0 = y;

        // [0] bottom, [1] next paragraph, [2]/[3] top/bottom of the highlighted one,
        // [4] reached the end, [5] highlighted one laid out
        int[] AN = new int[6];
        AN[0] = y;

        char[][][] aC = layoutOnly.getParagraphs();
        for (; i < pg; ++i) {
            char[][] segArray = aC[i];
            // Bit i of the mask hides paragraph i. Java masks shift counts to 5 bits, so paragraph
            // 32 shares bit 0.
            if ((text & 1 << i) != 0) {
                continue;
            }

            boolean visible;
            // Layout mode 3 always highlights paragraph 1 and mode 4 paragraph 3; other modes take
            // the index from layout element 2.
            if (layoutOnly.getLayout()[1] != 3) {
                if (layoutOnly.getLayout()[1] != 4) {
                    visible = layoutOnly.getLayout()[2] == i;
                } else {
                    visible = i == 3;
                }
            } else {
                visible = i == 1;
            }

            int lineTop = y0 + 1;
            if (visible) {
                AN[2] = lineTop;
            }

            // The indent from graphicsViewHint[5] applies only to the highlighted paragraph.
            int indent = graphicsViewHint[5];
            if (!visible) {
                indent = 0;
            }

            int lineY = lineTop;
            int lineHeight = gr.getLineHeight();
            int xLeft = leftX + indent;

            for (int iLine = 0; iLine < segArray.length; ++iLine) {
                if (visible) {
                    if (graphics != null) {
                        g.drawText(graphics, segArray[iLine], xLeft, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    int w = g.charsWidth(segArray[iLine]);
                    // graphicsViewHint[4] keeps the widest highlighted line seen so far.
                    graphicsViewHint[4] = Math.max(graphicsViewHint[4], w);
                    lineY += g.getLineHeight();
                } else {
                    if (graphics != null) {
                        gr.drawText(graphics, segArray[iLine], xLeft, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += gr.getLineHeight();
                }
            }

            int nextY = lineTop + lineHeight;
            if (visible) {
                AN[3] = nextY;
                // graphicsViewHint[0] shifts the highlight's top and graphicsViewHint[1] adds a
                // gap after it.
                graphicsViewHint[2] = y0 + graphicsViewHint[0];
                graphicsViewHint[3] = nextY;
                nextY += graphicsViewHint[1];
            }

            y0 = nextY;

            // A negative height turns the limit off. The paragraph that crosses the limit is not
            // recorded in AN[0] or AN[1].
            if (textAreaHeight >= 0 && y0 > y + textAreaHeight) {
                break;
            }

            AN[0] = y0;
            AN[1] = i + 1;
            // One-pixel gap between paragraphs, none after the last one.
            if (i + 1 != pg) {
                ++y0;
            }

            if (visible) {
                AN[5] = 1;
            }
        }

        // Set only when the loop ran past the last paragraph of the array without breaking.
        if (i == aC.length) {
            AN[4] = 1;
        }

        return AN;
    }

    private void paintPage(Graphics graphics, int leftX, int textStartY, int textWidth, int textAreaHeight,
                           Animation layoutOnly, int pg, int i,
                           int[] graphicsViewHint, Animation g, Animation gr, boolean onePage) {
        boolean showUpArrow = false;
        int skipMask = 0;
        int pageCount = layoutOnly.getParagraphs().length;
        int lineHeight = g.getLineHeight();

        // Measuring pass: null graphics lays out without drawing.
        int[] AN = layoutLines(null, leftX, textStartY, textWidth, textAreaHeight, pg, pageCount,
                layoutOnly, graphicsViewHint, g, gr, 0);

        int usedHeight = AN[0] - textStartY;
        int fittedCount = AN[1] - pg;
        int requiredHeight = textAreaHeight - 2 * g.getLineHeight();
        boolean showDownArrow = false;
        int remaining = pageCount - pg;
        int drawY;

        if (remaining > fittedCount) {
            if (!onePage) {
                // move the first paragraph on until the highlighted one lies in the upper half
                // of the area between the arrows, or the end is reached
                int lastBottom = 0;
                int endLine = pageCount;
                int innerTop = textStartY + g.getLineHeight();
                int firstLine = pg;
                for (; pg < pageCount; pg++) {
                    int[] probe = layoutLines(null, leftX, innerTop, textWidth, requiredHeight, pg, remaining,
                            layoutOnly, graphicsViewHint, g, gr, 0);
                    // Centre of the highlighted paragraph, measured from the top of the area
                    // between the arrows.
                    int mid = (probe[2] + probe[3]) / 2 - innerTop;
                    if (probe[5] != 0) {
                        endLine = probe[1];
                        lastBottom = probe[0];
                        if (mid < requiredHeight / 2) {
                            firstLine = pg;
                            break;
                        }
                        if (probe[4] != 0) {
                            firstLine = pg;
                            break;
                        }
                        firstLine = pg;
                    }
                }
                pageCount = endLine;
                // Centres the laid-out block. With 80 pixels available and a 60-pixel block,
                // drawing starts 10 pixels below innerTop.
                drawY = innerTop + (requiredHeight - (lastBottom - innerTop)) / 2;
                showDownArrow = true;
                showUpArrow = true;
                pg = firstLine;
            } else {
                // hide paragraphs from the last one backwards until the rest fits
                for (int j = ((int[]) layoutOnly.properties[0])[10] - 1; j >= pg; --j) {
                    skipMask |= 1 << j;
                    if (layoutLines(null, leftX, textStartY, textWidth, textAreaHeight,
                            pg, pageCount, layoutOnly, graphicsViewHint, g, gr, skipMask)[0] < textStartY + textAreaHeight) {
                        break;
                    }
                }
                drawY = textStartY;
            }
        } else if (layoutOnly.getLayout()[1] != 3) {
            if (layoutOnly.getLayout()[1] != 4) {
                // Only modes other than 3 and 4 centre text that fits; those two start at the top.
                drawY = textStartY + (textAreaHeight - usedHeight) / 2;
            } else {
                drawY = textStartY;
            }
        } else {
            drawY = textStartY;
        }

        layoutLines(graphics, leftX, drawY, textWidth, textAreaHeight,
                pg, pageCount, layoutOnly, graphicsViewHint, g, gr, skipMask);

        // Resets the clip so the arrows draw even outside the text area.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        int xCenter = (leftX + textWidth) / 2;
        if (showUpArrow) {
            g.drawText(graphics, upArrowChars, xCenter, textStartY, Graphics.TOP | Graphics.HCENTER);
        }
        if (showDownArrow) {
            g.drawText(graphics, downArrowChars, xCenter, textStartY + textAreaHeight - lineHeight + 1,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private int drawTimestamp(Graphics graphics, int time, int x, int y, int anchor, boolean showMilli,
                              Animation font) {
        int maxDigitWidth = 0;
        for (char ch = '0'; ch <= '9'; ch++) {
            // label doubles as a one-character scratch buffer here. The widths must be measured
            // before formatTime writes into the same array.
            this.label[0] = ch;
            int width = font.substringWidth(this.label, 0, 1);
            if (width <= maxDigitWidth) {
                width = maxDigitWidth;
            }
            maxDigitWidth = width;
        }
        this.label[0] = ':';
        int colonWidth = font.substringWidth(this.label, 0, 1);
        this.label[0] = '.';
        int dotWidth = font.substringWidth(this.label, 0, 1);

        // Five digit cells, one colon, one dot and six 1-pixel gaps. Digits 6 wide with colon and
        // dot 3 wide give 30+3+3+6 = 42.
        int timeWidth = 5 * maxDigitWidth + colonWidth + dotWidth + 6;
        char[] label = formatTime(time, this.label, false);
        // Bit 1 is Graphics.HCENTER and bit 8 is Graphics.RIGHT; otherwise x is the left edge.
        if ((anchor & 1) != 0) {
            x -= timeWidth / 2;
        } else if ((anchor & 8) != 0) {
            x -= timeWidth;
        }
        // characters 1..7 are centred in cells; digit cells use the widest digit's width
        for (int j = 1; j < 8; ++j) {
            int w;
            if (j != 2) {
                if (j != 5) {
                    w = maxDigitWidth;
                } else {
                    w = dotWidth;
                }
            } else {
                w = colonWidth;
            }
            font.drawSubstring(graphics, label, j, 1, x + w / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            x += w + 1;
        }

        return timeWidth;
    }

    // replaces "$n" with args[n] and "$$" with "$", then wraps the result
    public static char[][] expandTemplate(Animation font, char[] template, int type, char[][] args) {
        // With null or empty args the template is only wrapped, so "$$" stays literal.
        if (args != null && args.length > 0) {
            boolean escape = false;
            int len = template.length;
            int offset = 0;
            StringBuffer buf = new StringBuffer();
            for (int pos = 0; pos < len; ++pos) {
                char c = template[pos];
                if (c != '$') {
                    // Only one digit is read, so "$12" gives args[1] followed by "2". Each digit
                    // used must index into args, or the lookup throws.
                    if (escape && c >= '0' && c <= '9') {
                        int count = pos - 1 - offset;
                        if (count != 0) {
                            buf.append(template, offset, count);
                        }
                        buf.append(args[c - '0']);
                        offset = pos + 1;
                    }
                    escape = false;
                } else {
                    // For "$$" the first '$' is kept and the second dropped.
                    if (escape) {
                        int count = pos - offset;
                        if (count != 0) {
                            buf.append(template, offset, count);
                        }
                        offset = pos + 1;
                    }
                    if (escape) {
                        escape = false;
                    } else {
                        escape = true;
                    }
                }
            }

            // offset stays 0 when nothing was replaced, and the template is then wrapped as given.
            if (offset != 0) {
                int extraLen = len - offset;
                if (extraLen != 0) {
                    buf.append(template, offset, extraLen);
                }
                template = new char[buf.length()];
                buf.getChars(0, buf.length(), template, 0);
            }
        }
        return Animation.wrapText(font, template, type);
    }

}
