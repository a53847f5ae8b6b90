/*
 * Compresses a float sequence into a byte stream. `encode` turns each sample into a rounded
 * integer residual: the sample minus a straight-line extrapolation of the two previous
 * reconstructed values, divided by quant_. It groups these residuals into runs by the narrowest
 * width that holds them (nibble, byte, short or int) and writes each run into store_ through the
 * store_ helpers. Leading zero residuals, and zero residuals that end the last run, are not
 * stored; their counts are kept instead. `encode` resets the buffer and counters each time, so the
 * getters describe only the latest call.
 */
package gov.priretec.tsunami.websift.propdb;

public class Encode {

  /**
   * Quantization step: one residual unit equals quant_ in sample units.
   */
  private float quant_ = (float)0.001;
  /**
   * Samples below this threshold are treated as inactive.
   */
  private float eps_;
  private int startZeros_ = 0;
  private int endZeros_ = 0;
  private byte[] store_;
  /**
   * Number of bytes written to store_ so far; this is also the next write position.
   */
  private int store_cntr_ = 0;

  /**
   * Signed range limits for each width; a residual gets the narrowest width whose range contains
   * it.
   */
  private final static int HBYTE_MAX = 7;
  private final static int HBYTE_MIN = -8;
  private final static int BYTE_MAX = 127;
  private final static int BYTE_MIN = -128;
  private final static int SHORT_MAX = Short.MAX_VALUE;
  private final static int SHORT_MIN = Short.MIN_VALUE;
  private final static int INT_MAX = Integer.MAX_VALUE;
  private final static int INT_MIN = Integer.MIN_VALUE;
  /**
   * A run must hold at least this many values before a wider value may start a new run; shorter
   * runs are widened instead.
   */
  private final static int NOUT_MIN = 3;


  public Encode(float quant, float eps) {
    this.quant_ = quant;
    this.eps_ = eps;
  }


  /* Only run final encoding if the block is not all inactive */
  public int encode(float[] rr, int nr) {

    int[] nn = new int[nr];
    int[] nBts = new int[nr];
    int[] nValues = new int[nr];
    byte[] n1 = new byte[nr];
    short[] n2 = new short[nr];
    int[] n4 = new int[nr];

    int cntr = 0;

    int bt = 0;
    int nout = 0;
    int i, iend;
    int istart;
    int jout;
    int k;
    int nbt;

    // init buffer counter
    this.store_cntr_ = 0;
    this.store_ = new byte[8*nr];

    float u1=0, u2=0;
    this.startZeros_=0;
    boolean check_zero=true;
    /****** Quantize *****/
    for (int i_local=0; i_local < nr; i_local++) {
      
      int nnn;
      
      // A sample below eps_ gets Integer.MIN_VALUE, which forces int width, and leaves the
      // predictor state u1 and u2 unchanged.
      if (rr[i_local] >= this.eps_) {
        // Example with quant 0.001: start with u1 = u2 = 0 and r = 0.0104, giving nnn = 10 and u0
        // = 0.010. The next r = 0.0203 gives diff = 0.0003, so nnn = 0 and the linear trend costs
        // nothing.
        float diff = (rr[i_local] + u2 - 2*u1);
        float x = diff / this.quant_;
        // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
        nnn = (int) ( x + Math.signum(x)*0.5f );
        float u0          = this.quant_*nnn + 2*u1 - u2;
        u2 = u1;
        u1 = u0;
      } else {
        nnn = Integer.MIN_VALUE;
      };
      
      // Leading zero residuals are only counted, and nn is packed so that nn[0] is the first
      // non-zero residual.
      if (check_zero)
        if (nnn == 0) {
          this.startZeros_++;
          continue;
        }
        else
          check_zero = false;

      nn[i_local-this.startZeros_] = nnn;

      // determine the maximum range needed to store this difference
      nbt = 4;
      if ((nnn <= INT_MAX) && (nnn >= INT_MIN)) {
        nbt = 4;
      }
      if ((nnn <= SHORT_MAX) && (nnn >= SHORT_MIN)) {
        nbt = 2;
      } 

      if ((nnn <= BYTE_MAX) && (nnn >= BYTE_MIN)) {
        nbt = 1;
      } 
      if ((nnn <= HBYTE_MAX) && (nnn >= HBYTE_MIN)) {
        nbt = 0;
      };

 
      // Widening closes the current run only once it holds at least 3 values. For widths 0,0,1 the
      // two nibble values join a byte run. For widths 0,0,0,1 a 3-value nibble run is closed
      // first.
      if (nbt > bt && nout >= NOUT_MIN) {
        /* create counts and break signals for bt diff stuff */
        nValues[cntr] = nout;
        nBts   [cntr] = bt;
        cntr = cntr + 1;
        nout = 0;
      }
      // Narrowing always closes the current run.
      if (nbt < bt) {
        /* create counts and break signals for bt diffs */
        nValues[cntr] = nout;
        nBts   [cntr] = bt;
        cntr = cntr + 1;
        nout = 0;
      }
      bt = nbt;
      nout = nout + 1;        
    }
  
    // no need to loop more if everything was zero
    if (this.startZeros_ >= nr) {
      this.store_cntr_ = 0;
      this.endZeros_ = 0;
      return 0;
    }
  
    this.endZeros_ = nout;
      
    // Drops zero residuals from the end of the last run only; the loop stops at the run boundary.
    // If the whole run was zero, cntr steps back to discard it.
    i = nr - this.startZeros_ - 1;
    while (nout != 0 && nn[i] == 0) { 
      i = (i - 1);
      nout = nout - 1;
    }
    if (nout > 0) { /* create counts and break signals for bt diff stuff */
      nValues[cntr] = nout;
      nBts   [cntr] = bt;
    } else {
      cntr = cntr - 1;
    }
  
    // The number of trailing zeros removed.
    this.endZeros_ = this.endZeros_-nout;
                  
    istart = 0;
    /****** Actually encode data *****/
    i = 0;
    while (i <= cntr){
      nout = 0;
      bt = nBts[i];
      // Joins adjacent runs of equal width. These arise, for example, from widths 1,0,1, where the
      // second byte value extends a fresh run.
      while (i <= cntr && (nBts[i] == bt)){
        nout = nout + nValues[i];
        i++;
      }
      iend = istart+nout-1;
      
      switch (bt){
      case 0: { 
        
        /* encode it!*/
        jout = 0;
        for (k=istart; k<=iend; k+=2){
          int b0 = nn[k];
          int b1;
          if (k<iend) {
            b1 = nn[k+1];
          } else {
            b1 = 0;
          };
          // Packs two nibbles per byte: the high nibble is b0 and the low nibble is b1 + 8.
          // Example: b0 = 2 and b1 = -3 give 32 + 5 = 0x25. An odd tail pads b1 with 0, giving a
          // low nibble of 8.
          n1[jout] = (byte)(16 * b0 + b1 + 8);
          jout = jout + 1;
        }
        
        this.store_halfs(n1, nout);
        break;
      }
      case 1:
      {
        for (k=istart; k<=iend; k++) n1[k-istart] = (byte) nn[k]; 
        this.store_byteArray(n1, nout);
        break;
      } 
      case 2:
      {
        for(k=istart; k<=iend; k++) n2[k-istart] = (short)nn[k]; 
        this.store_shortArray(n2, nout);
        break;
      }
      case 4:
      {
        for(k=istart; k<=iend; k++) n4[k-istart] = nn[k]; 
        this.store_intArray(n4, nout);
        break;
      }
      }
      
      istart = iend+1;
      
    } // main encoding loops (2) 
    
    // Total stored bytes; 0 only when every residual was a leading zero.
    return this.store_cntr_;
  }
  
  public byte[] getStore() {
    // Copies exactly the written bytes; getInternalStore returns the whole buffer, including the
    // unused tail.
    byte[] store = new byte[this.store_cntr_];
    System.arraycopy(this.store_, 0, store, 0, this.store_cntr_);
    return store;
  }
  
  public byte[] getInternalStore() {
    return this.store_;
  }

  public int getStartZeros() {
    return this.startZeros_;
  }
  public int getEndZeros() {
    return this.endZeros_;
  }
  
  
  /* Data storing routines* */
  private final void store_short(short val){
    // Little-endian: low byte first.
    this.store_[this.store_cntr_++] = (byte)(val & 255);
    this.store_[this.store_cntr_++] = (byte)(val >>> 8);
  }
  
  /**
   * Each chunk has a 2-byte count, a width tag byte (0 here; 1, 2 or 4 in the other helpers) and
   * then the packed data.
   */
  private final void store_halfs(byte[] buff, int  nout) {
    
    short len2;
    int len;
    int iend;
    
    int off = 0;
    do {
      // Oversized runs are split into chunks of 32766 values, so the count stays an even number of
      // nibbles.
      int cnt = nout <= SHORT_MAX ? nout : SHORT_MAX - 1;
      len2 = (short)cnt;
      len = (cnt+1)/2;
      store_short(len2);
      this.store_[this.store_cntr_++] = (byte)0;
      iend = this.store_cntr_ + len-1;
      for (int i=this.store_cntr_; i<=iend; i++) this.store_[i]=buff[off+i-this.store_cntr_];
      this.store_cntr_ = iend+1;
      off += len;
      nout -= cnt;
    } while (nout > 0);
  };
  
  
  private final void store_byteArray(byte[] buff, int nout){
    int iend;
    
    int off = 0;
    do {
      int cnt = Math.min(nout, SHORT_MAX);
      this.store_short((short)cnt);
      this.store_[this.store_cntr_++] = (byte)1;
      iend = this.store_cntr_+cnt-1;
      for (int i = this.store_cntr_; i<=iend; i++) store_[i]=(byte)buff[off+i-this.store_cntr_];
      this.store_cntr_ = iend+1;
      off += cnt;
      nout -= cnt;
    } while (nout > 0);
  };
  
  
  private final void store_shortArray(short[] buff, int  nout) {
    int off = 0;
    do {
      int cnt = Math.min(nout, SHORT_MAX);
      this.store_short((short)cnt);
      this.store_[this.store_cntr_++] = (byte)2;
      for (int i=0; i<cnt; i++) this.store_short(buff[off+i]);
      off += cnt;
      nout -= cnt;
    } while (nout > 0);
  } 
  
  private final void store_intArray(int[] buff, int nout) {
    int bb;
    
    int off = 0;
    do {
      int cnt = Math.min(nout, SHORT_MAX);
      this.store_short((short)cnt);
      this.store_[this.store_cntr_++] = (byte)4;
      for (int i=0; i<cnt; i++) {
        bb = (int)buff[off+i];
        // Little-endian, 4 bytes per value.
        this.store_[this.store_cntr_++] = (byte)(bb & 255);
        this.store_[this.store_cntr_++] = (byte)((bb>>>8)&255);
        this.store_[this.store_cntr_++] = (byte)((bb>>>16)&255);
        this.store_[this.store_cntr_++] = (byte)((bb>>>24)&255);
      }
      off += cnt;
      nout -= cnt;
    } while (nout > 0);
  } 

} // Encode
