/*
 * Holds one sprite's position, flip bits and animation cursor over a SpriteSheet, and steps and
 * draws it each frame. advanceFrame moves frameTick and frameIndex forward using the sheet's
 * per-frame durations. updateMotion adds the current frame's stored movement to the position.
 * paint adds up the positions along the parent chain before drawing. A negative frameTick puts the
 * sprite in a static mode, where animationId or frameIndex picks a single image instead.
 */
import javax.microedition.lcdui.Graphics;

// Animated sprite positioned relative to an optional parent
public final class AnimatedSprite {
    public AnimatedSprite parent;      // Parent sprite (null if root)
    public SpriteSheet frameSet;     // Associated frame set
    public int animationId;         // Current animation ID
    public int frameIndex;          // Current frame index
    public int frameTick;           // Frame update counter
    public int flipFlags;     // Flip (bit 0: horizontal, bit 1: vertical)
    public int posX, posY; // Position
    public int deltaX, deltaY; // Velocity

    public AnimatedSprite() {
    }

    public AnimatedSprite(SpriteSheet frameSet, int posX, int posY, AnimatedSprite parent) {
        this.posX = posX;
        this.posY = posY;
        this.frameSet = frameSet;
        this.parent = parent;
    }

    // Position to screen coordinates (no scaling)
    private static int toScreenX(int posX) {
        return posX;
    }

    private static int toScreenY(int posY) {
        return posY;
    }

    /**
     * The frame cursor and velocity reset only when the ID changes, so calling this every tick
     * with the same ID does not restart the animation.
     */
    public final void setAnimation(int animationId) {
        if (animationId == this.animationId)
            return; // Already active
        this.animationId = animationId;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.deltaX = 0;
        this.deltaY = 0;
    }

    public final void updateMotion() {
        // Each frame takes five ints in frameData, starting at the animation's animStart entry,
        // and offsets 2 and 3 hold its X and Y movement; for example animStart 4 and frameIndex 1
        // give base 25.
        int frameData = (frameSet.animStart[animationId] + frameIndex) * 5;
        deltaX = frameSet.frameData[frameData + 2];
        if ((flipFlags & 1) != 0)
            deltaX = -deltaX;
        deltaY = frameSet.frameData[frameData + 3];
        if ((flipFlags & 2) != 0)
            deltaY = -deltaY;
        posX += deltaX;
        posY += deltaY;
    }

    /**
     * True on the final tick of the last frame. A last frame whose duration is zero counts as
     * finished as soon as frameIndex reaches it, because it never ticks.
     */
    public final boolean isLastFrame() {
        if (frameIndex != frameSet.frameCount(animationId) - 1)
            return false;
        int desiredFrameTime;
        if ((desiredFrameTime = frameSet.frameDuration(animationId, frameIndex)) != 0 && frameTick != desiredFrameTime - 1)
            return false;
        return true;
    }

    public final void paint(Graphics g) {
        if (frameSet == null)
            return;
        int posX = this.posX, posY = this.posY;
        // Offsets add up along the chain, so posX is relative to the parents' summed position; the
        // chain must end in null.
        for (AnimatedSprite parent = this.parent; parent != null; parent = parent.parent) {
            posX += parent.posX;
            posY += parent.posY;
        }
        posX = toScreenX(posX);
        posY = toScreenY(posY);

        if (frameTick < 0) // Not animated?
        {
            if (animationId < 0) {
                if (frameIndex < 0)
                    return;
                frameSet.draw(g, frameIndex, posX, posY, flipFlags, 0, 0);
            } 
			else
                frameSet.drawPart(g, animationId, posX, posY, flipFlags);
        } 
		else
            frameSet.drawFrame(g, animationId, frameIndex, posX, posY, flipFlags, 0, 0);
    }

    public final void advanceFrame() {
        if (frameSet == null)
            return;

        if (frameTick < 0) // Not animated?
            return;

        int desiredFrameTime;
        // A duration of zero holds the current frame indefinitely.
        if ((desiredFrameTime = frameSet.frameDuration(animationId, frameIndex)) == 0)
            return;
        frameTick++;
        // With duration 3, frameTick goes 1, 2, 3 and the frame changes on the third call, so each
        // frame lasts exactly its duration in calls.
        if (desiredFrameTime > frameTick)
            return;
        frameTick = 0;
        frameIndex++;
        // Wrapping back to the first frame also clears the velocity.
        if (frameIndex >= frameSet.frameCount(animationId)) {
            frameIndex = 0;
            deltaX = 0;
            deltaY = 0;
        }
    }
}
