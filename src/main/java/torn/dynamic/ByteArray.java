/*
 * Growable byte buffer: writes append after the used region and enlarge the backing array as
 * needed, and getBytes copies out just the used bytes.
 */
package torn.dynamic;

final class ByteArray {

  private byte[] bytes;
  private int size = 0;
  private int capacity;
  
  ByteArray(int initialCapacity) {
    bytes = new byte[initialCapacity];
    capacity = initialCapacity;
  }
  
  private void assertCapacity(int requestedCapacity) {
    if (requestedCapacity > capacity) {
      // Doubles the requested size: with capacity 4 already full, writing one byte requests 5 and
      // allocates 10.
      int newCapacity = Math.max(requestedCapacity, 2 * requestedCapacity);
      byte[] newBytes = new byte[newCapacity];
      System.arraycopy(bytes, 0, newBytes, 0, capacity);
      capacity = newCapacity;
      bytes = newBytes;
    }
  }
  
  public void write(int b) {
    if (size + 1 > capacity) assertCapacity(size + 1); 
    bytes[size++] = (byte)b;
  }

  public void write(byte[] ba) {
    int n = ba.length;
    if (size + n > capacity) assertCapacity(size + n);     
    System.arraycopy(ba, 0, bytes, size, n);
    size += n;
  }

  public void write(ByteArray ba) {
    int n = ba.size;
    if (size + n > capacity) assertCapacity(size + n);
    System.arraycopy(ba.bytes, 0, bytes, size, n);
    size += n;
  }
  
  public byte[] getBytes() {
    byte[] res = new byte[size];
    System.arraycopy(bytes, 0, res, 0, size);
    return res;
  }

  public int length() {
    return size;
  }

  public int get(int idx) {
    // Returns the byte sign-extended, so 0xFF reads as -1; only the array bounds are checked, not
    // size.
    return bytes[idx];
  }
  
  public void set(int idx, int b) {
    bytes[idx] = (byte)b;
  }
  
  public void clear() {
    // Keeps the backing array and its capacity, so later writes overwrite the old contents.
    size = 0;
  }

  public byte[] bytes() {
    // Exposes the backing array itself, including any unused slack past length().
    return bytes;
  }
}
