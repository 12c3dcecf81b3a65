/*
 * Scales layout numbers to the current text size. Each method measures the letter "A" with a fresh
 * GC on the global display, divides its width by 8 and its height by 15, and multiplies the given
 * values by those factors, so an "A" of 8 by 15 pixels leaves values unchanged. The Composite and
 * Control overloads scale alike, and the convert methods return one scaled value for use in
 * layouts.
 */
package net.tallanex.qik.gui.elements;

import net.tallanex.qik.QIKClient;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UIScaler {
	public static void setSize(Composite composite, int targetWidth, int targetHeight) {
		GC gc = new GC(QIKClient.GLOBAL_DISPLAY);
		Point letterDim = gc.textExtent("A");
		gc.dispose();
		
		// For example, an "A" of 10 by 18 pixels gives factors of 1.25 and 1.2, so a width of 394
		// becomes (int)(492.5 + 0.5) = 493 and a height of 141 becomes (int)(169.2 + 0.5) = 169.
		float scalingX = letterDim.x / 8f;
		float scalingY = letterDim.y / 15f;
		
		// Adding 0.5 before the cast rounds to nearest only for non-negative results, because the
		// cast truncates toward zero.
		composite.setSize((int)((targetWidth * scalingX) + 0.5f), (int)((targetHeight * scalingY) + 0.5f));
	}
	
	public static void setBounds(Composite composite, int x, int y, int width, int height) {
		GC gc = new GC(QIKClient.GLOBAL_DISPLAY);
		Point letterDim = gc.textExtent("A");
		gc.dispose();
		
		float scalingX = letterDim.x / 8f;
		float scalingY = letterDim.y / 15f;
		
		composite.setBounds((int)((x * scalingX) + 0.5f), (int)((y * scalingY) + 0.5f), (int)((width * scalingX) + 0.5f), (int)((height * scalingY) + 0.5f));
	}
	
	public static void setSize(Control control, int targetWidth, int targetHeight) {
		GC gc = new GC(QIKClient.GLOBAL_DISPLAY);
		Point letterDim = gc.textExtent("A");
		gc.dispose();
		
		float scalingX = letterDim.x / 8f;
		float scalingY = letterDim.y / 15f;
		
		control.setSize((int)((targetWidth * scalingX) + 0.5f), (int)((targetHeight * scalingY) + 0.5f));
	}
	
	public static void setBounds(Control control, int x, int y, int width, int height) {
		GC gc = new GC(QIKClient.GLOBAL_DISPLAY);
		Point letterDim = gc.textExtent("A");
		gc.dispose();
		
		float scalingX = letterDim.x / 8f;
		float scalingY = letterDim.y / 15f;
		
		control.setBounds((int)((x * scalingX) + 0.5f), (int)((y * scalingY) + 0.5f), (int)((width * scalingX) + 0.5f), (int)((height * scalingY) + 0.5f));
	}
	
	
	public static int convertWidth(int width) {
		GC gc = new GC(QIKClient.GLOBAL_DISPLAY);
		Point letterDim = gc.textExtent("A");
		gc.dispose();
		
		float scalingX = letterDim.x / 8f;
		
		return (int)((width * scalingX) + 0.5f);
	}
	
	public static int convertHeight(int height) {
		GC gc = new GC(QIKClient.GLOBAL_DISPLAY);
		Point letterDim = gc.textExtent("A");
		gc.dispose();
		
		float scalingY = letterDim.y / 15f;
		
		return (int)((height * scalingY) + 0.5f);
	}
}
