// Stands in for the graphics toolkit (not shipped here): name and units of a variable.
package gov.priretec.pmel.sgt.dm;

public class SGTMetaData {
  private final String name;
  private final String units;

  public SGTMetaData() {
    this("", "");
  }

  public SGTMetaData(String name, String units) {
    this.name = name;
    this.units = units;
  }
}
