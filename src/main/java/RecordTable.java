/**
 * Reads fields of fixed-size records packed into one short array, where record i starts at i times
 * the stride. The stride is 2, becomes 3 with hasFlagField, and grows by one with hasExtraField;
 * with both set, field 1 of record 2 sits at index 9.
 */
public class RecordTable {
static final int getField3(short records[], int index)
  {
    return records[index * getStride() + 3];
  }
static final int getField2(short records[], int index)
  {
    return records[index * getStride() + 2];
  }
static final int getCapacity()
  {
    return ClipState.recordCapacity;
  }
static final int getField1(short records[], int index)
  {
    return records[index * getStride() + 1];
  }
static final int getStride()
  {
    int stride = 2;
    if(Config2.hasFlagField)
      stride = 3;
    if(Config2.hasExtraField)
      stride++;
    return stride;
  }
static final int getFieldByFlag(short records[], int index)
  {
    int pos;
    if(Config2.hasFlagField)
      pos = index * getStride() + 4;
    else
      pos = index * getStride() + 3;
    return records[pos];
  }
}
