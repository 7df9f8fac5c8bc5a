package my.form.nightomlive;

/** A particle on the wallpaper: its point, image, radius and per-frame drift. */
public class Particle {
    int x;
    int y;
    int imageIndex;
    int radius;
    int offsetX;
    int offsetY;
}
