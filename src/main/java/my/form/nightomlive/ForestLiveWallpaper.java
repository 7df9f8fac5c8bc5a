/*
 * Runs an Android live wallpaper that paints a background bitmap, a scatter of particle sprites at
 * random spots each frame, and touch-spawned particles that move in straight lines. The service
 * decodes the background into the shared MainActivity.finalbackground when it is created, and each
 * engine reads six particle resource ids from MainActivity.selectedparticle. A Handler loop drives
 * drawing: becoming visible posts a runner, each draw() paints one frame and reposts itself 100 ms
 * later while visible, and hiding or destroying the surface cancels it. Touches add particles
 * under the engine's monitor, which drawFrame shares, and each frame records which index pairs of
 * touch particles currently overlap.
 */
package my.form.nightomlive;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class ForestLiveWallpaper extends WallpaperService {
    static final String TAG = "NYAN";

    /**
     * Leaf coordinates are set only on an engine's first frame; they live on the service, so every
     * engine it creates shares them.
     */
    int leaf1X;
    int leaf2X;
    int leaf3X;
    int leaf4X;
    int leaf1Y;
    int leaf2Y;
    int leaf3Y;
    int leaf4Y;
    int counter = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // drawFrame scales this bitmap on every frame, so it has to be decoded before the first
        // draw.
        MainActivity.finalbackground = BitmapFactory.decodeResource(getResources(), R.drawable.background);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        // Each engine gets its own particle list, sprite set and draw schedule.
        return new MyWallpaperEngine();
    }

    class MyWallpaperEngine extends Engine {
        private Bitmap bubbleImage;
        public Bitmap leaf1;
        public Bitmap leaf2;
        public Bitmap leaf3;
        public Bitmap leaf4;
        /**
         * Six sprites, indexed by Particle.imageIndex in the range 0 to 5.
         */
        private Bitmap[] bubbleImageArray = new Bitmap[6];

        Particle oneBubble;

        private final Handler handler = new Handler();

        private ArrayList<Particle> bubbles = new ArrayList<Particle>();
        /**
         * The add path lets the list reach 31: at 31 entries a touch removes one and adds one, so
         * the size stays at 31.
         */
        private int bubblesLimit = 30;
        int speed = 7;

        /**
         * Holds index pairs (key1 < key2) of touch particles that overlapped on a frame and have
         * not yet separated.
         */
        private ArrayList<MyParticleCollision> collision = new ArrayList<MyParticleCollision>();

        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {

                draw();
            }
        };
        private boolean visible = true;
        private boolean once = false;
        /**
         * height is the display height when the engine is built and sets the constructor's sprite
         * size; swayX and swayY build up per frame to shift the scattered sprites.
         */
        int swayX = 0, swayY = 0,
                height = Resources.getSystem().getDisplayMetrics().heightPixels;

        MyWallpaperEngine() {
                Bitmap bit = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[0].intValue());
                // Sprites are square, height / 50 + 50 pixels per side; a 2000-pixel display gives
                // 40 + 50 = 90.
                bubbleImageArray[0] = Bitmap.createScaledBitmap(bit, height / 50 + 50, height / 50 + 50, false);
                bit = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[1].intValue());
                bubbleImageArray[1] = Bitmap.createScaledBitmap(bit, height / 50 + 50, height / 50 + 50, false);
                bit = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[2].intValue());
                bubbleImageArray[2] = Bitmap.createScaledBitmap(bit, height / 50 + 50, height / 50 + 50, false);
                bit = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[3].intValue());
                bubbleImageArray[3] = Bitmap.createScaledBitmap(bit, height / 50 + 50, height / 50 + 50, false);
                bit = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[4].intValue());
                bubbleImageArray[4] = Bitmap.createScaledBitmap(bit, height / 50 + 50, height / 50 + 50, false);
                bit = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[5].intValue());
                bubbleImageArray[5] = Bitmap.createScaledBitmap(bit, height / 50 + 50, height / 50 + 50, false);
            collision.clear();

        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {

            super.onCreate(surfaceHolder);
            // Needed so onTouchEvent is called at all.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                handler.post(drawRunner);
            } else {
                // Cancelling the pending runner stops the loop; the next visible change restarts
                // it.
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing visible keeps a draw already in progress from scheduling another run.
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // Scrolling between home screens paints an extra frame; draw() then reschedules the
            // loop from this point.
            draw();
        }

        void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    drawFrame(canvas);
                }
            } finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
            // draw() is also called from touches and scrolling, so the pending runner is cleared
            // first to keep at most one in the queue.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                // A 100 ms delay gives roughly ten frames per second.
                handler.postDelayed(drawRunner, 100);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            int x = (int) event.getX(), y = (int) event.getY();
            // Every event type, including moves, creates a particle, so a drag leaves a trail.
            createBubble(x, y);
            super.onTouchEvent(event);
        }

        public void createBubble(int x, int y) {
            // Same monitor as the synchronized drawFrame, so bubbles is not changed mid-frame; the
            // nested draw() call re-enters the lock.
            synchronized (this) {

                oneBubble = new Particle();
                oneBubble.x = x;
                oneBubble.y = y;
                oneBubble.imageIndex = (int) (6 * Math.random());
                Log.v(TAG, "image: " + oneBubble.imageIndex);
                // The radius is half the sprite width, used to center the sprite on the touch
                // point and in the overlap test.
                oneBubble.radius = bubbleImageArray[oneBubble.imageIndex].getWidth() / 2;
                // Each step moves a particle by a fixed offset of -39 to 39 pixels per axis, with
                // each sign chosen by a coin flip.
                oneBubble.offsetX = (int) (40 * Math.random());
                if (Math.random() > .5) oneBubble.offsetX *= -1;
                oneBubble.offsetY = (int) (40 * Math.random());
                if (Math.random() > .5) oneBubble.offsetY *= -1;
                if (bubbles.size() > bubblesLimit) {
                    try {
                        // The truncation keeps the index between 0 and 28: random 0.01 gives 0.3 -
                        // 1 = -0.7, which truncates to 0, and random 0.99 gives 29.7 - 1 = 28.7,
                        // which truncates to 28.
                        int index = (int) (Math.random() * bubblesLimit - 1);
                        // The index is kept in swayX so the catch block can log it, and it also
                        // becomes the starting sway offset for the next frame.
                        swayX = index;
                        bubbles.remove(index);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.v(TAG, "size: " + bubbles.size() + "index: " + swayX);
                    }
                }
                bubbles.add(oneBubble);
                // Painting right away makes the new particle appear without waiting for the 100 ms
                // runner.
                draw();
            }
        }


        /**
         * Paints one frame onto a locked canvas, in this order: background, random scatter, then
         * the touch particles, which it also moves one step and checks for overlap.
         */
        synchronized void drawFrame(Canvas canvas) {


            canvas.save();
            int height = canvas.getHeight();
            int width = canvas.getWidth();
            // Leaf positions come from the first canvas size; for 1080 by 1920, leaf1 is at (108,
            // -192) and leaf3 at (540, -384).
            if (!once) {
                leaf1X = width / 10;
                leaf1Y = -height / 10;
                leaf2X = width / 5;
                leaf2Y = height / 100;
                leaf3X = width / 2;
                leaf3Y = -height / 5;
                leaf4X = (width * 2) / 3;
                leaf4Y = -height / 30;
                once = true;
            }

                // The background is rescaled to the canvas size on every frame.
                canvas.drawBitmap(Bitmap.createScaledBitmap(MainActivity.finalbackground, canvas.getWidth(), canvas.getHeight(), true), 0, 0, null);
                // The sprites are decoded again each frame from the current selection, so a
                // changed selection shows on the next frame; the size uses the canvas height,
                // which shadows the display-height field.
                bubbleImageArray[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[0].intValue()), height / 50 + 50, height / 50 + 50, false);
                bubbleImageArray[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[1].intValue()), height / 50 + 50, height / 50 + 50, false);
                bubbleImageArray[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[2].intValue()), height / 50 + 50, height / 50 + 50, false);
                bubbleImageArray[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[3].intValue()), height / 50 + 50, height / 50 + 50, false);
                bubbleImageArray[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[4].intValue()), height / 50 + 50, height / 50 + 50, false);
                bubbleImageArray[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[5].intValue()), height / 50 + 50, height / 50 + 50, false);

                    // scatter particles at random spots, shifted by the drifting sway offsets
                    Random rn = new Random();

                    // Positions are new random values each frame, so these fifteen sprites jump
                    // instead of gliding; the sway terms add or subtract the drift on each axis.
                    canvas.drawBitmap(bubbleImageArray[0], rn.nextInt(width) + swayX, rn.nextInt(height) - swayY, null);
                    canvas.drawBitmap(bubbleImageArray[3], rn.nextInt(width) - swayX, rn.nextInt(height) + swayY, null);
                    canvas.drawBitmap(bubbleImageArray[2], rn.nextInt(width) + swayX, rn.nextInt(height) + swayY, null);
                    canvas.drawBitmap(bubbleImageArray[1], rn.nextInt(width) - swayX, rn.nextInt(height) + swayY, null);
                    canvas.drawBitmap(bubbleImageArray[4], rn.nextInt(width) + swayX, rn.nextInt(height) - swayY, null);
                    canvas.drawBitmap(bubbleImageArray[5], rn.nextInt(width) - swayX, rn.nextInt(height) + swayY, null);
                    canvas.drawBitmap(bubbleImageArray[1], rn.nextInt(width) - swayX, rn.nextInt(height) - swayY, null);
                    canvas.drawBitmap(bubbleImageArray[4], rn.nextInt(width) + swayX, rn.nextInt(height) - swayY, null);
                    canvas.drawBitmap(bubbleImageArray[2], rn.nextInt(width) - swayX, rn.nextInt(height) + swayY, null);
                    canvas.drawBitmap(bubbleImageArray[0], rn.nextInt(width) - swayX, rn.nextInt(height) - swayY, null);
                    canvas.drawBitmap(bubbleImageArray[1], rn.nextInt(width) - swayX, rn.nextInt(height) - swayY, null);
                    canvas.drawBitmap(bubbleImageArray[2], rn.nextInt(width) + swayX, rn.nextInt(height) - swayY, null);
                    canvas.drawBitmap(bubbleImageArray[3], rn.nextInt(width) - swayX, rn.nextInt(height) + swayY, null);
                    canvas.drawBitmap(bubbleImageArray[4], rn.nextInt(width) + swayX, rn.nextInt(height) - swayY, null);
                    canvas.drawBitmap(bubbleImageArray[5], rn.nextInt(width) - swayX, rn.nextInt(height) + swayY, null);

                    // Each frame the sway grows by 10 to 19 pixels per axis.
                    swayX += rn.nextInt(10) + 10;
                    swayY += rn.nextInt(10) + 10;

                    // Both offsets reset together once the horizontal sway passes the canvas
                    // width; at width 1080 and an average step of about 15, that is around 72
                    // frames.
                    if (swayX > width) {
                        swayX = 0;
                        swayY = 0;
                    }

                if (bubbles.size() > 0) {

                    // draw the bubbles
                    for (Particle bubble : bubbles) {
                        // oneBubble serves as the loop cursor, so after the loop it points at the
                        // last particle.
                        oneBubble = bubble;
                        canvas.drawBitmap(bubbleImageArray[oneBubble.imageIndex],
                                oneBubble.x - oneBubble.radius,
                                oneBubble.y - oneBubble.radius, null);

                        oneBubble.x += oneBubble.offsetX;
                        oneBubble.y += oneBubble.offsetY;

                            // check for collisions between bubbles
                            for (int i = 0; i < bubbles.size(); i++) {
                                for (int j = i + 1; j < bubbles.size(); j++) {
                                    double diff = Math.sqrt(Math.pow(bubbles.get(i).x - bubbles.get(j).x, 2) + Math.pow(bubbles.get(i).y - bubbles.get(j).y, 2));

                                    // Two particles overlap when the distance between their
                                    // centers is no more than the sum of their radii; with radii
                                    // 45 and 45, centers 80 apart overlap and centers 95 apart do
                                    // not.
                                    if (bubbles.get(i).radius + bubbles.get(j).radius >= diff) // if collides
                                    {
                                        boolean newCollision = true;
                                        // A pair that is already recorded is not added again, so
                                        // each overlapping pair appears at most once.
                                        for (int k = 0; k < collision.size(); k++) // check if there was previous collision
                                        {
                                            if (collision.get(k).key1 == i && collision.get(k).key2 == j) {
                                                newCollision = false;
                                            }
                                        }

                                        if (newCollision) {
                                            MyParticleCollision cl = new MyParticleCollision();
                                            cl.key1 = i;
                                            cl.key2 = j;
                                            collision.add(cl);

                                        }

                                    } else {
                                        // When a pair no longer overlaps, its record, if there is
                                        // one, is found and removed.
                                        int collisionIndex = -1;
                                        for (int k = 0; k < collision.size(); k++) {
                                            if (collision.get(k).key1 == i && collision.get(k).key2 == j) {
                                                collisionIndex = k;
                                            }
                                        }

                                        if (collisionIndex != -1) {
                                            try {
                                                collision.remove(collisionIndex);
                                                collision.trimToSize();
                                            } catch (RuntimeException e) {

                                            }
                                        }
                                    }
                                }
                            }
                    }

                }
                // Restores the state saved at the start of drawFrame; the frame makes no transform
                // or clip changes in between.
                canvas.restore();


        }
    }
}
