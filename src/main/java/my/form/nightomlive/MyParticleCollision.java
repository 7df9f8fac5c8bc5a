package my.form.nightomlive;

/** A pair of overlapping particles, by their indexes in the engine's list (key1 < key2). */
public class MyParticleCollision {
    int key1;
    int key2;
}
