/*
 * Growable array list that refuses null. add appends, and when the backing array is full it grows
 * by a set percentage.
 */
package unnamed;

public class ObjectArrayList
{
  private Object[] elements;
  private int growthPercent;
  private int count;

  public ObjectArrayList()
  {
    // Initial capacity 10, growing by 75% each time it fills.
    this(10, 75);
  }

  public ObjectArrayList(int paramInt1, int paramInt2) {
    this.elements = new Object[paramInt1];
    this.growthPercent = paramInt2;
  }

  public int size() {
    return this.count;
  }

  public void add(Object paramObject) {
    if (paramObject == null) {
      throw new IllegalArgumentException("ArrayList cannot contain null.");
    }
    if (this.count >= this.elements.length) {
      grow();
    }
    this.elements[(this.count++)] = paramObject;
  }

  public String toString() {
    StringBuffer localStringBuffer = new StringBuffer(this.count * 23);
    localStringBuffer.append(super.toString()).append("{\n");
    for (int i = 0; i < this.count; i++) {
      localStringBuffer.append(this.elements[i]);
      localStringBuffer.append('\n');
    }
    localStringBuffer.append('}');
    return localStringBuffer.toString();
  }

  /**
   * Copies the first count elements into the caller's array, which must hold at least count; slots
   * past count are left untouched.
   */
  public Object[] toArray(Object[] paramArrayOfObject) {
    System.arraycopy(this.elements, 0, paramArrayOfObject, 0, this.count);
    return paramArrayOfObject;
  }

  private void grow() {
    int i = this.elements.length;

    // For example, 10 at 75% gives 17. When the percentage rounds to zero, as for a length of 1 or
    // 0, the bump by one still frees a slot for add.
    int j = i + i * this.growthPercent / 100;
    if (j == i) j++;
    Object[] arrayOfObject = new Object[j];
    System.arraycopy(this.elements, 0, arrayOfObject, 0, this.count);

    this.elements = arrayOfObject;
  }
}
