package app.hop.core.crypto

// Curve25519 field element in GF(2^255 - 19) as 16 limbs of 16 bits
// (TweetNaCl representation), radix 2^16, least-significant first.
private typealias Fe = LongArray

/**
 * X25519 Diffie-Hellman (RFC 7748) and the Elligator 2 map, in pure Kotlin.
 *
 * The field arithmetic has no branches on secret data; conditional swaps in
 * the Montgomery ladder and in the Elligator 2 map are done with masks.
 */
internal object Curve25519 {

    /**
     * Sixteen 16-bit limbs cover 256 bits; bit 255 is folded back using 2^255 ≡ 19 mod p, so 2^256
     * ≡ 38.
     */
    private const val LIMBS = 16

    private fun fe(vararg v: Long): Fe = LongArray(LIMBS).also { v.copyInto(it) }

    private val ONE = fe(1)

    // (A - 2) / 4 = 121665, the Montgomery ladder's doubling constant.
    private val A24 = fe(0xdb41, 1)

    // Montgomery a = 486662 (J). Elligator 2's u-coordinate map needs it.
    private val montgomeryJ = fe(0x6d06, 7)

    // sqrt(-1) mod p, used by Elligator 2.
    private val SQRT_M1 = fe(
        0xa0b0L, 0x4a0eL, 0x1b27L, 0xc4eeL, 0xe478L, 0xad2fL, 0x1806L,
        0x2f43L, 0xd7a7L, 0x3dfbL, 0x0099L, 0x2b4dL, 0xdf0bL, 0x4fc1L,
        0x2480L, 0x2b83L,
    )

    /**
     * Net value is unchanged: limb i gains 2^16 and loses c·2^16, and limb i+1 gains c-1. The
     * carry out of limb 15 re-enters limb 0 times 38.
     */
    private fun carry(f: Fe) {
        for (i in 0 until LIMBS) {
            f[i] += (1L shl 16)
            val c = f[i] shr 16
            if (i < LIMBS - 1) {
                f[i + 1] += c - 1
            } else {
                f[0] += 38 * (c - 1)
            }
            f[i] -= c shl 16
        }
    }

    // Constant-time conditional swap.
    private fun cswap(p: Fe, q: Fe, b: Int) {
        val mask = (b - 1).toLong().inv() // b=1 -> 0xFFFF...FF, b=0 -> 0
        for (i in 0 until LIMBS) {
            val t = mask and (p[i] xor q[i])
            p[i] = p[i] xor t
            q[i] = q[i] xor t
        }
    }

    // Full reduction and canonical 32-byte little-endian encoding.
    private fun pack(out: ByteArray, input: Fe) {
        // Works on a copy so the caller's element keeps its limbs.
        val t = input.copyOf()
        carry(t)
        carry(t)
        carry(t)
        val m = LongArray(LIMBS)
        // Each pass computes t - p with a borrow chain over p's limbs (0xffed, 0xffff…, 0x7fff)
        // and keeps the difference only when there is no borrow.
        repeat(2) {
            m[0] = t[0] - 0xffed
            for (i in 1 until LIMBS - 1) {
                m[i] = t[i] - 0xffff - ((m[i - 1] shr 16) and 1)
                m[i - 1] = m[i - 1] and 0xffff
            }
            m[LIMBS - 1] = t[LIMBS - 1] - 0x7fff - ((m[LIMBS - 2] shr 16) and 1)
            val borrow = ((m[LIMBS - 1] shr 16) and 1).toInt()
            m[LIMBS - 2] = m[LIMBS - 2] and 0xffff
            cswap(t, m, 1 - borrow)
        }
        for (i in 0 until LIMBS) {
            out[2 * i] = t[i].toByte()
            out[2 * i + 1] = (t[i] shr 8).toByte()
        }
    }

    private fun unpack(out: Fe, input: ByteArray) {
        for (i in 0 until LIMBS) {
            out[i] =
                (input[2 * i].toLong() and 0xff) + ((input[2 * i + 1].toLong() and 0xff) shl 8)
        }
        // The top bit of byte 31 is ignored, as RFC 7748 requires for u-coordinates. Values at or
        // above p are accepted and reduced later by pack.
        out[LIMBS - 1] = out[LIMBS - 1] and 0x7fff
    }

    private fun add(out: Fe, a: Fe, b: Fe) {
        for (i in 0 until LIMBS) out[i] = a[i] + b[i]
    }

    private fun sub(out: Fe, a: Fe, b: Fe) {
        for (i in 0 until LIMBS) out[i] = a[i] - b[i]
    }

    private fun mul(out: Fe, a: Fe, b: Fe) {
        val t = LongArray(2 * LIMBS - 1)
        for (i in 0 until LIMBS) {
            val ai = a[i]
            for (j in 0 until LIMBS) t[i + j] += ai * b[j]
        }
        // Product limbs 16..30 sit at 2^256 and above, so they fold into limbs 0..14 times 38.
        for (i in 0 until LIMBS - 1) t[i] += 38 * t[i + LIMBS]
        for (i in 0 until LIMBS) out[i] = t[i]
        carry(out)
        carry(out)
    }

    private fun square(out: Fe, a: Fe) = mul(out, a, a)

    // out = input^(p-2) mod p, via square-and-multiply over the exponent p - 2.
    private fun inv(out: Fe, input: Fe) {
        // c starts as input for exponent bit 254. p - 2 = 2^255 - 21 has zero bits only at
        // positions 2 and 4, hence the skipped multiplies. inv(0) is 0.
        val c = input.copyOf()
        for (a in 253 downTo 0) {
            square(c, c)
            if (a != 2 && a != 4) mul(c, c, input)
        }
        c.copyInto(out)
    }

    // out = input^((p-5)/8) mod p. Square-root helper for Elligator 2.
    private fun pow2523(out: Fe, input: Fe) {
        // (p - 5) / 8 = 2^252 - 3, so bits 251..0 are all set except bit 1. c starts as input for
        // bit 251.
        val c = input.copyOf()
        for (a in 250 downTo 0) {
            square(c, c)
            if (a != 1) mul(c, c, input)
        }
        c.copyInto(out)
    }

    private fun equal(a: Fe, b: Fe): Int {
        val ap = ByteArray(32)
        val bp = ByteArray(32)
        // Comparing canonical encodings makes different limb forms of the same value compare
        // equal.
        pack(ap, a)
        pack(bp, b)
        var diff = 0
        for (i in 0 until 32) diff = diff or (ap[i].toInt() xor bp[i].toInt())
        // 1 when the encodings are equal, 0 otherwise, computed without branching.
        return (((diff and 0xff) - 1) ushr 31) and 1
    }

    /**
     * Curve25519 scalar multiplication (a "ladder" operation): given a 32-byte
     * little-endian scalar `k` and a 32-byte little-endian `u` coordinate,
     * return the 32-byte little-endian `u` coordinate of `k·P` where `P` is
     * the point whose `u` coordinate is `u`.
     *
     * Unlike [x25519], this does **not** apply RFC 7748 scalar clamping.
     */
    fun ladder(scalar: ByteArray, u: ByteArray): ByteArray {
        require(scalar.size == 32 && u.size == 32) { "X25519 inputs must be 32 bytes" }
        val x = Fe(LIMBS)
        unpack(x, u)

        // (a:c) starts as the identity (1:0) and (b:d) as (u:1). Bit 255 of the scalar is never
        // read.
        val a = fe(1)
        val b = x.copyOf()
        val c = Fe(LIMBS)
        val d = fe(1)
        val e = Fe(LIMBS)
        val f = Fe(LIMBS)

        for (i in 254 downTo 0) {
            val bit = (scalar[i ushr 3].toInt() ushr (i and 7)) and 1
            cswap(a, b, bit)
            cswap(c, d, bit)
            add(e, a, c)
            sub(a, a, c)
            add(c, b, d)
            sub(b, b, d)
            square(d, e)
            square(f, a)
            mul(a, c, a)
            mul(c, b, e)
            add(e, a, c)
            sub(a, a, c)
            square(b, a)
            sub(c, d, f)
            mul(a, c, A24)
            add(a, a, d)
            mul(c, c, a)
            mul(a, d, f)
            mul(d, b, x)
            square(b, e)
            // Swapping back every round keeps each round's swap tied to one secret bit.
            cswap(a, b, bit)
            cswap(c, d, bit)
        }

        // If c is zero, inv gives zero, so the output is 32 zero bytes. This happens for low-order
        // inputs.
        val invC = Fe(LIMBS)
        inv(invC, c)
        mul(a, a, invC)
        val out = ByteArray(32)
        pack(out, a)
        return out
    }

    /**
     * RFC 7748 X25519: clamp `scalar`, [ladder] against the peer's `u`,
     * returning the raw 32-byte output.
     */
    fun x25519(scalar: ByteArray, u: ByteArray): ByteArray {
        require(scalar.size == 32 && u.size == 32) { "X25519 inputs must be 32 bytes" }
        // Clamping works on a copy, so the caller's scalar is left untouched.
        val clamped = scalar.copyOf()
        // Clearing the low 3 bits makes the scalar a multiple of the cofactor 8.
        clamped[0] = (clamped[0].toInt() and 248).toByte()
        // Clears bit 255 and sets bit 254.
        clamped[31] = ((clamped[31].toInt() and 127) or 64).toByte()
        val output = ladder(clamped, u)
        clamped.fill(0)
        return output
    }

    /**
     * Elligator 2 map: maps a 32-byte field element `r` to the 32-byte
     * little-endian Montgomery `u` coordinate of a point on Curve25519.
     */
    fun elligator2(r: ByteArray): ByteArray {
        require(r.size == 32) { "field element must be 32 bytes" }
        val rField = Fe(LIMBS)
        // r only enters squared, so r and -r map to the same u. The ignored top bit also makes two
        // encodings equal.
        unpack(rField, r)

        val twoRSq = Fe(LIMBS)
        val t = Fe(LIMBS)
        val uv = Fe(LIMBS)
        val denom = Fe(LIMBS)
        val x1Num = Fe(LIMBS)
        val denomCubed = Fe(LIMBS)
        val gx1Num = Fe(LIMBS)
        val root = Fe(LIMBS)
        val rootTimesI = Fe(LIMBS)
        val x2Num = Fe(LIMBS)
        val zero = Fe(LIMBS)

        square(twoRSq, rField)
        add(twoRSq, twoRSq, twoRSq) // 2r^2
        add(denom, twoRSq, ONE) // d = 1 + 2r^2
        carry(denom)
        sub(x1Num, zero, montgomeryJ) // -J, so x1 = -J / d
        carry(x1Num)
        square(t, denom)
        mul(denomCubed, t, denom) // d^3
        // Since d - 1 = 2r^2, x1Num^2 + J·x1Num·d = J·2r^2·x1Num, so gx1Num becomes x1Num·(that +
        // d^2) = g(x1)·d^3.
        mul(gx1Num, montgomeryJ, twoRSq)
        mul(gx1Num, gx1Num, x1Num)
        add(gx1Num, gx1Num, t)
        carry(gx1Num)
        mul(gx1Num, gx1Num, x1Num) // g(x1) * d^3
        // Builds the sqrt of g/d^3 as d^9·g·(d^21·g)^((p-5)/8), which needs no division.
        square(uv, denomCubed)
        square(t, uv)
        mul(uv, uv, denomCubed)
        mul(uv, uv, gx1Num)
        mul(t, t, uv)
        pow2523(root, t)
        mul(root, root, uv) // candidate square root of g(x1)
        mul(rootTimesI, root, SQRT_M1)
        square(t, root)
        mul(t, t, denomCubed)
        val rootMatches = equal(t, gx1Num)
        val candidate = rootTimesI.copyOf(LIMBS)
        val rootCopy = root.copyOf(LIMBS)
        // If root fails the check, root·sqrt(-1) is the other candidate.
        cswap(candidate, rootCopy, rootMatches)
        // x2 = -J - x1 = x1Num·2r^2 / d.
        mul(x2Num, x1Num, twoRSq) // x2 * d
        square(t, candidate)
        mul(t, t, denomCubed)
        // Pick x1 when g(x1) is a square, x2 otherwise.
        val isSquare = equal(t, gx1Num)
        val u = x2Num.copyOf(LIMBS)
        val x1Copy = x1Num.copyOf(LIMBS)
        cswap(u, x1Copy, isSquare)
        // If 1 + 2r^2 is zero, inv returns zero and u becomes 0.
        inv(denom, denom)
        mul(u, u, denom)

        val uBytes = ByteArray(32)
        pack(uBytes, u)
        return uBytes
    }
}
