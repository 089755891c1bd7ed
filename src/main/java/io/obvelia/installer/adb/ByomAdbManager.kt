package io.obvelia.installer.adb

import android.content.Context
import android.os.Build
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Connection manager for ADB on the local device.
 *
 * Keeps an RSA host key and a self-signed certificate in the app's files
 * directory, creating them on first use, and shares a single instance.
 */
class ByomAdbManager private constructor(context: Context) : AbsAdbConnectionManager() {

    /**
     * Loaded or generated once in init, then returned unchanged by getPrivateKey for as long as
     * the shared instance lives.
     */
    private val privateKey: PrivateKey
    private val certificate: Certificate

    init {
        // Passes a fixed API level to the base class, whatever SDK version the device actually
        // runs.
        setApi(Build.VERSION_CODES.R)
        val keyDir = context.filesDir.resolve("adb")
        keyDir.mkdirs()
        val privateKeyFile = keyDir.resolve("host.key")
        val certificateFile = keyDir.resolve("host.crt")
        // The stored identity is reused only when both files exist. If either is missing, a new
        // pair is generated and both files are overwritten, so a key is never paired with a
        // certificate from another run.
        if (privateKeyFile.exists() && certificateFile.exists()) {
            // Load existing keys
            val keySpec = PKCS8EncodedKeySpec(privateKeyFile.readBytes())
            // Reads back the PKCS#8 bytes that the other branch wrote from privKey.encoded.
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec)
            certificate = certificateFile.inputStream().use {
                CertificateFactory.getInstance("X.509").generateCertificate(it)
            }
        } else {
            // Generate a new RSA key and self-signed certificate
            val (privKey, cert) = generate()
            // Saving the pair keeps the same host identity across process restarts.
            privateKeyFile.writeBytes(privKey.encoded)
            certificateFile.writeBytes(cert.encoded)
            privateKey = privKey
            certificate = cert
        }
    }

    override fun getPrivateKey(): PrivateKey = privateKey

    override fun getCertificate(): Certificate = certificate

    override fun getDeviceName(): String = "BYOM Installer"

    /**
     * Builds a 2048-bit RSA key pair and a certificate with the same name as subject and issuer,
     * signed with the pair's own private key.
     */
    private fun generate(): Pair<PrivateKey, Certificate> {
        val kpg = KeyPairGenerator.getInstance("RSA")
        kpg.initialize(2048, SecureRandom())
        val keyPair = kpg.generateKeyPair()

        val subject = X500Name("CN=BYOM Installer")
        val now = Date(System.currentTimeMillis())
        val end = Date(now.time + 630_720_000_000L) // +20 years

        // BigInteger(numBits, rnd) gives a non-negative value from 0 to 2^64−1.
        val serial = BigInteger(64, SecureRandom())

        // notBefore is set earlier than now, so the certificate is already valid at the moment it
        // is created.
        val certBuilder = JcaX509v3CertificateBuilder(
            subject,
            serial,
            Date(now.time - 86_400_000),
            end,
            subject,
            keyPair.public
        ).build(
            JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
        )

        val cert = JcaX509CertificateConverter().getCertificate(certBuilder)
        return Pair(keyPair.private, cert)
    }

    companion object {
        @Volatile
        private var instance: ByomAdbManager? = null

        /**
         * The volatile read skips the lock once instance is set, and the second check inside
         * synchronized stops two threads from both building it. Only the application context is
         * passed on, so the singleton never holds the caller's Context.
         */
        fun get(context: Context): ByomAdbManager {
            return instance ?: synchronized(this) {
                instance ?: ByomAdbManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
