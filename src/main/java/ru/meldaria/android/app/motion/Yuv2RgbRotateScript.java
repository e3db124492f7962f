/*
 * Java binding for a RenderScript kernel loaded from a raw resource. setInput and setOutput bind
 * allocations to script slots 0 and 1, and the int setters write globals 2 to 6 while keeping a
 * Java copy of each value. process launches kernel 1 over an I32 allocation and passes no output
 * allocation to the launch.
 */
package ru.meldaria.android.app.motion;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import mobi.melmevia.bm.R;

public final class Yuv2RgbRotateScript extends ScriptC {
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private int width;
    private int height;
    private int stride;
    private int offsetX;
    private int offsetY;

    /**
     * Reference element used by process to check the type of the allocation it receives.
     */
    private Element i32Element;

    public Yuv2RgbRotateScript(RenderScript renderScript, Resources resources) {

        super(renderScript, resources, R.raw.yuv2rgb4rot);
        i32Element = Element.I32(renderScript);
    }

    public final void setInput(Allocation input) {
        this.inputAllocation = input;
        if (input == null) {
            this.bindAllocation(null, 0);
        } else {
            this.bindAllocation(input, 0);
        }
    }

    public final void setOutput(Allocation output) {
        this.outputAllocation = output;
        if (output == null) {
            this.bindAllocation(null, 1);
        } else {
            this.bindAllocation(output, 1);
        }
    }

    /**
     * synchronized makes each setVar and field update one step against the other setters; process
     * does not take this monitor.
     */
    public final synchronized void setWidth(int width) {
        this.setVar(2, width);
        this.width = width;
    }

    public final synchronized void setHeight(int height) {
        this.setVar(3, height);
        this.height = height;
    }

    public final synchronized void setStride(int stride) {
        this.setVar(4, stride);
        this.stride = stride;
    }

    public final synchronized void setOffsetX(int offsetX) {
        this.setVar(5, offsetX);
        this.offsetX = offsetX;
    }

    public final synchronized void setOffsetY(int offsetY) {
        this.setVar(6, offsetY);
        this.offsetY = offsetY;
    }

    /**
     * The argument must have elements compatible with 32-bit signed ints; any other type throws
     * RSRuntimeException before anything is launched.
     */
    public final void process(Allocation aIn) {
        if (aIn.getType().getElement().isCompatible(this.i32Element)) {
            this.forEach(1, aIn, null, null, null);
        } else {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
    }
}
