package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's AbstractSliderButton: a value from 0 to 1, set by clicking along the
 * slider or from code; subclasses turn it into their setting and their message. Not the game's code.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** The handle's place, from 0 (left) to 1 (right). */
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Sets the message from the value. */
    protected abstract void updateMessage();

    /** Hands the value on to what the slider sets. */
    protected abstract void applyValue();

    /** Moves the handle to {@code value}, clamped into 0..1; a changed value is applied. */
    public void setValue(double value) {
        double before = this.value;
        this.value = Math.clamp(value, 0.0, 1.0);
        if (this.value != before) {
            applyValue();
        }
        updateMessage();
    }

    /** A click moves the handle under the mouse; the handle is 8 pixels wide. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }
}
