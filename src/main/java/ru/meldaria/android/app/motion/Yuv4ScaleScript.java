/*
 * Java binding for a RenderScript kernel loaded from a raw resource. One input, a main output and
 * an auxiliary output bind to slots 0, 3 and 4, and the int globals width, height, scale and mode
 * sit at slots 1, 2, 5 and 6. Each setter writes the script global and a Java copy, which the
 * getters return, so a getter reads 0 until its setter has run. process launches kernel 1 over an
 * I32 allocation without an output allocation.
 */
package ru.meldaria.android.app.motion;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import mobi.melmevia.bm.R;

public final class Yuv4ScaleScript extends ScriptC {
    private Allocation inputAllocation;
    private int width;
    private int height;
    private Allocation outputAllocation;
    private Allocation auxOutput;
    private int scale;
    private int mode;

    /**
     * Reference element for the type check in process.
     */
    private Element i32Element;

    public Yuv4ScaleScript(RenderScript renderScript, Resources resources) {
        super(renderScript, resources, R.raw.yuv4scale);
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

    /**
     * synchronized pairs the script write with the field update against the other setters; getters
     * read the field without taking the monitor.
     */
    public final synchronized void setWidth(int width) {
        this.setVar(1, width);
        this.width = width;
    }

    public final int getWidth() {
        return width;
    }

    public final synchronized void setHeight(int height) {
        this.setVar(2, height);
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    public final void setOutput(Allocation output) {
        this.outputAllocation = output;
        if (output == null) {
            this.bindAllocation(null, 3);
        } else {
            this.bindAllocation(output, 3);
        }
    }

    public final void setAuxOutput(Allocation auxOutput) {
        this.auxOutput = auxOutput;
        if (auxOutput == null) {
            this.bindAllocation(null, 4);
        } else {
            this.bindAllocation(auxOutput, 4);
        }
    }

    public final synchronized void setScale(int scale) {
        this.setVar(5, scale);
        this.scale = scale;
    }

    public final int getScale() {
        return scale;
    }

    public final synchronized void setMode(int mode) {
        this.setVar(6, mode);
        this.mode = mode;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Only allocations whose element is compatible with 32-bit signed ints are accepted; anything
     * else throws RSRuntimeException and nothing is launched.
     */
    public final void process(Allocation aIn) {
        if (aIn.getType().getElement().isCompatible(this.i32Element)) {
            this.forEach(1, aIn, null, null, null);
        } else {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
    }
}
