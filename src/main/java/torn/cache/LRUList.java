package torn.cache;

public class LRUList {

    /**
     * Stores the list elements. The objects
     * stored in the list contain all data
     */
    public final class Entry {
        public Object tag;    // may contain any object

        public Object key;

        private Entry next, prev;
        private Object content;

        public Object getContent() {
            return content;
        }

        public void setContent(Object obj) {
            content = obj;
        }

        /**
         * Creates the head of the circular list
         */
        private Entry() {
            next = this;
            prev = this;
        }

        /**
         * Inserts the element at the beginning of the list
         */
        private Entry(Object content) {
            this.content = content;
            prev = head;
            next = head.next;
            prev.next = this;
            next.prev = this;
        }

        public void toFront() {
            next.prev = prev;
            prev.next = next;
            prev = head;
            next = head.next;
            prev.next = this;
            next.prev = this;
        }

        public void toEnd() {
            next.prev = prev;
            prev.next = next;
            prev = head.prev;
            next = head;
            prev.next = this;
            next.prev = this;
        }

        public void remove() {
            next.prev = prev;
            prev.next = next;
        }

        private void close() {
            next.prev = prev;
            prev.next = next;
            next = this;
            prev = this;
        }

        public boolean isFirst() {
            return head.next == this;
        }

        public boolean isLast() {
            return head.prev == this;
        }
    }

    private final Entry head = new Entry();

    /**
     * @return The first list element.
     */
    public Entry getFirst() {
        return head.next == head ? null : head.next;
    }

    /**
     * @return The last list element.
     */
    public Entry getLast() {
        return head.prev == head ? null : head.prev;
    }

    public Entry entryForObject(Object obj) {
        for (Entry e = head.next; e != head; e = e.next) {
            if (obj.equals(e.getContent()))
                return e;
        }
        return null;
    }

    /**
     * Inserts an object at the beginning of the list and does not reorder
     * the list elements.
     */
    public Entry newEntry(Object obj) {
        return new Entry(obj);
    }

    public void clear() {
        head.close();
    }
}
