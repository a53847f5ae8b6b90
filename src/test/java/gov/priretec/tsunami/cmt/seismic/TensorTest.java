/*
 * Checks that a moment tensor built from one fault plane's strike, dip and rake recovers both
 * nodal planes and the T, P and N principal axes. The order of NP1 and NP2 is not assumed, so the
 * expected first plane is matched by its strike. Axes are compared as unit vectors through a dot
 * product, so an axis and its opposite both pass.
 */
package gov.priretec.tsunami.cmt.seismic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TensorTest {

    /** One of the two nodal planes is strike/dip/rake (degrees), the other is `other`. */
    private static void assertPlanes(Tensor t, double[] one, double[] other) {
        // Order is decided by strike alone, to within 1e-6 degrees.
        boolean inOrder = Math.abs(t.NP1().strike() - one[0]) < 1e-6;
        assertPlane(inOrder ? t.NP1() : t.NP2(), one);
        assertPlane(inOrder ? t.NP2() : t.NP1(), other);
    }

    private static void assertPlane(Plane p, double[] sdr) {
        assertEquals(sdr[0], p.strike(), 1e-6, p.toString());
        assertEquals(sdr[1], p.dip(), 1e-6, p.toString());
        assertEquals(sdr[2], p.rake(), 1e-6, p.toString());
    }

    /** The axis, read back the way BeachBallView reads it (bearing = π/2 − azimuth), lies along bearing/plunge. */
    private static void assertAxis(Vector axis, double bearing, double plunge) {
        double b = Math.PI / 2 - axis.azimuth();
        double p = axis.plunge();
        // Unit vector: x = cos(plunge)·cos(bearing), y = cos(plunge)·sin(bearing), z =
        // sin(plunge).
        double[] got = {Math.cos(p) * Math.cos(b), Math.cos(p) * Math.sin(b), Math.sin(p)};
        b = Math.toRadians(bearing);
        p = Math.toRadians(plunge);
        double[] want = {Math.cos(p) * Math.cos(b), Math.cos(p) * Math.sin(b), Math.sin(p)};
        double dot = got[0] * want[0] + got[1] * want[1] + got[2] * want[2];
        // |dot| near 1 accepts either direction along the axis. For a vertical axis (plunge 90)
        // every bearing gives (0, 0, 1), so the bearing there does not matter.
        assertTrue(Math.abs(dot) > 1 - 1e-9, axis + " is not along " + bearing + "/" + plunge);
    }

    @Test
    void thrustGivesBothPlanesAndAxes() {
        Tensor t = Tensor.fromStrikeDipRake(30, 45, 90, 1);
        // For a pure thrust on a 45° plane, the auxiliary plane has strike + 180 (30 → 210) with
        // the same dip and rake.
        assertPlanes(t, new double[]{30, 45, 90}, new double[]{210, 45, 90});
        assertAxis(t.T, 0, 90);
        // P is horizontal and perpendicular to the strike: 30 + 270 = 300, the same line as 120.
        assertAxis(t.P, 300, 0);
        assertAxis(t.N, 30, 0);

        // a shallow thrust: P plunges 35 toward 210, T 55 toward 30
        t = Tensor.fromStrikeDipRake(300, 10, 90, 7.5);
        assertPlanes(t, new double[]{300, 10, 90}, new double[]{120, 80, 90});
        assertAxis(t.P, 210, 35);
        assertAxis(t.T, 30, 55);
    }

    @Test
    void leftLateralStrikeSlip() {
        Tensor t = Tensor.fromStrikeDipRake(0, 90, 0, 1);
        // A vertical left-lateral plane at strike 0 pairs with 270/90/180. T and P lie
        // horizontally at 45 and 135, and N is vertical.
        assertPlanes(t, new double[]{0, 90, 0}, new double[]{270, 90, 180});
        assertAxis(t.T, 45, 0);
        assertAxis(t.P, 135, 0);
        assertAxis(t.N, 0, 90);
    }
}
