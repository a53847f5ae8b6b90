package gov.priretec.tsunami.cmt.view;

import gov.priretec.tsunami.cmt.seismic.Vector;

import java.util.ArrayList;

/**
 * A Matrix in row-order.
 */
public class Matrix {
  /** The elements of the matrix as a flat array */
  private final double[] data;
  /** Number of rows */
  private final int m;
  /** Number of columns */
  private final int n;

  public Matrix(double[] data, int m, int n) {
    this.data = data;
    this.m = m;
    this.n = n;
  }

  /** Slice the specified column out of the data. */
  private static double[] col(double[] data, int m, int n, int col) {
    final double[] values = new double[m];
    if (col < 0 || col >= n) {
      throw new Error("column " + col + " out of range [0," + n + ")");
    }
    if (n == 1) {
      // just return a clone of the original data
      return data.clone();
    }
    for (int row = 0; row < m; row++) {
      values[row] = data[index(m, n, row, col)];
    }
    return values;
  }

  /** Slice the specified column out of the data. */
  public double[] col(int col) {
    return col(data, m, n, col);
  }

  public double[] diagonal() {
    final double[] diag = new double[Math.min(m, n)];
    for (int i = 0; i < diag.length; i++) {
      diag[i] = data[index(m, n, i, i)];
    }
    return diag;
  }

  public double get(int row, int col) {
    return data[index(m, n, row, col)];
  }

  /** Return an n-by-n identity matrix. */
  public static Matrix identity(int n) {
    final double[] values = new double[n * n];
    int count = 0;
    for (int row = 0; row < n; row++) {
      for (int col = 0; col < n; col++) {
        values[count++] = row == col ? 1 : 0;
      }
    }
    return new Matrix(values, n, n);
  }

  private static int index(int m, int n, int row, int col) {
    return n * row + col;
  }

  /**
   * Calculate eigenvalues and eigenvectors of a symmetric matrix using the
   * Jacobi algorithm. The returned Vectors are in the order of the columns
   * of the accumulated rotation matrix.
   *
   * @param maxRotations maximum rotations for convergence to a solution.
   * @return eigenvectors with their eigenvalues.
   */
  public Vector[] jacobi(int maxRotations) {
    Matrix v = null;
    double[] e = null;

    if (m != n) {
      throw new Error("Jacobi only works on symmetric, square matrices");
    }

    double[] a = data.clone();
    e = diagonal();
    v = identity(n);
    double rotations = 0;

    for (;;) {
      boolean changed = false;
      for (int p = 0; p < n; p++) {
        for (int q = p + 1; q < n; q++) {
          final double app = e[p];
          final double aqq = e[q];
          final double apq = a[n * p + q];
          final double phi = 0.5 * Math.atan2(2.0 * apq, aqq - app);
          final double c = Math.cos(phi);
          final double s = Math.sin(phi);
          final double app1 = c * c * app + -2 * s * c * apq + s * s * aqq;
          final double aqq1 = s * s * app + 2 * s * c * apq + c * c * aqq;
          if (app1 != app || aqq1 != aqq) {
            changed = true;
            rotations++;
            e[p] = app1;
            e[q] = aqq1;
            a[n * p + q] = 0.0;
            for (int i = 0; i < p; i++) {
              final int ip = n * i + p;
              final int iq = n * i + q;
              final double aip = a[ip];
              final double aiq = a[iq];
              a[ip] = c * aip + -s * aiq;
              a[iq] = c * aiq + s * aip;
            }
            for (int i = p + 1; i < q; i++) {
              final int pi = n * p + i;
              final int iq = n * i + q;
              final double api = a[pi];
              final double aiq = a[iq];
              a[pi] = c * api + -s * aiq;
              a[iq] = c * aiq + s * api;
            }
            for (int i = q + 1; i < n; i++) {
              final int pi = n * p + i;
              final int qi = n * q + i;
              final double api = a[pi];
              final double aqi = a[qi];
              a[pi] = c * api + -s * aqi;
              a[qi] = c * aqi + s * api;
            }
            for (int i = 0; i < n; i++) {
              final int ip = n * i + p;
              final int iq = n * i + q;
              final double vip = v.data[ip];
              final double viq = v.data[iq];
              v.data[ip] = c * vip + -s * viq;
              v.data[iq] = c * viq + s * vip;
            }
          }
        }
      }
      if (! changed) {
        break;
      }
      if (! (rotations < maxRotations)) {
        throw new Error("failed to converge");
      }
    }

    final ArrayList<Vector> vectors = new ArrayList<Vector>();
    for (int i = 0; i < n; i++) {
      final double[] col = col(v.data, m, n, i);
      final Vector vector = new Vector(col[0], col[1], col[2], e[i]);
      vectors.add(vector);
    }
    return vectors.toArray(new Vector[vectors.size()]);
  }

  /** Slice the specified row out of the data. */
  private static double[] row(double[] data, int m, int n, int row) {
    final double[] values = new double[n];
    if (row < 0 || row >= m) {
      throw new Error("row " + row + " out of range [0," + m + ")");
    }
    int count = 0;
    for (int col = 0; col < n; col++) {
      values[count++] = data[index(m, n, row, col)];
    }
    return values;
  }

  /** Slice the specified row out of the data. */
  public double[] row(int row) {
    return row(data, m, n, row);
  }

  @Override
  public String toString() {
    final int lastRow = m - 1;
    final int lastCol = n - 1;
    final StringBuilder buf = new StringBuilder();
    buf.append("[");
    for (int row = 0; row < m; row++) {
      for (int col = 0; col < n; col++) {
        buf.append(data[n * row + col])
           .append(col == lastCol && row == lastRow ? "" : ", ")
           ;
      }
      if (row != lastRow) {
        buf.append("\n ");
      }
    }
    buf.append("]");
    return buf.toString();
  }

  /** Transpose an m-by-n matrix, producing an n-by-m matrix. */
  public Matrix transpose() {
    final double[] values = new double[data.length];
    int count = 0;
    for (int col = 0; col < n; col++) {
      for (int row = 0; row < m; row++) {
        values[count++] = data[index(m, n, row, col)];
      }
    }
    return new Matrix(values, n, m);
  }
}
