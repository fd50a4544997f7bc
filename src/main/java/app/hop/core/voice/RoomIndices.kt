package app.hop.core.voice

/**
 * Таблица idx комнат и их аллокатор. idx 0 зарезервирован, выдаются 1..250.
 *
 * [allocate] никогда не тронет занятый idx и идёт по КРУГУ с курсора, а не «с нуля»: только что
 * освобождённый idx не занимается следующей комнатой, пока не пройден весь диапазон.
 *
 * НЕ потокобезопасно.
 */
class RoomIndices {
    /**
     * Slot i stands for idx i. Slot 0 is preset, so allocate never returns it and inUse(0) is
     * true.
     */
    private val used = BooleanArray(251).also { it[0] = true }
    private var next = 1
    var count = 0
        private set

    /** Новый свободный idx (1..250) или null, если все заняты. Курсор идёт по кругу. */
    fun allocate(): Int? {
        for (step in 0 until 250) {
            // Example: with next = 250, step 0 gives 250 and step 1 gives ((249 + 1) % 250) + 1 =
            // 1, which wraps.
            val candidate = ((next - 1 + step) % 250) + 1
            if (!used[candidate]) {
                used[candidate] = true
                // The cursor moves past the returned idx; after 250 it goes to 1.
                next = (candidate % 250) + 1
                count++
                return candidate
            }
        }
        return null
    }

    /** Освободить idx. Идемпотентно на idx вне диапазона/не занятом. */
    fun release(index: Int) {
        // count changes only on a real release, so a double release cannot drive it negative.
        if (index in 1..250 && used[index]) {
            used[index] = false
            count--
        }
    }

    /** Занят ли idx; зарезервированный 0 считается занятым. */
    fun inUse(index: Int): Boolean = index in 0..250 && used[index]
}
