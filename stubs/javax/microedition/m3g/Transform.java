/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

/** A 4x4 float matrix, stored row by row as in set and get. */
public class Transform {
    private float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public void set(float[] matrix) {
        // A short array throws ArrayIndexOutOfBoundsException here, where M3G throws
        // IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** Gauss-Jordan elimination with partial pivoting; a singular matrix throws. */
    public void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        float[] inv = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = r;
                }
            }
            if (a[pivot * 4 + col] == 0) {
                throw new ArithmeticException("singular transform");
            }
            for (int c = 0; c < 4; c++) {
                float t = a[col * 4 + c]; a[col * 4 + c] = a[pivot * 4 + c]; a[pivot * 4 + c] = t;
                t = inv[col * 4 + c]; inv[col * 4 + c] = inv[pivot * 4 + c]; inv[pivot * 4 + c] = t;
            }
            float p = a[col * 4 + col];
            for (int c = 0; c < 4; c++) {
                a[col * 4 + c] /= p;
                inv[col * 4 + c] /= p;
            }
            for (int r = 0; r < 4; r++) {
                float f = a[r * 4 + col];
                if (r != col && f != 0) {
                    for (int c = 0; c < 4; c++) {
                        a[r * 4 + c] -= f * a[col * 4 + c];
                        inv[r * 4 + c] -= f * inv[col * 4 + c];
                    }
                }
            }
        }
        m = inv;
    }
}
