/*
 * Writes backup data to files while checking for cancellation and free space. output and
 * createOutput open a file stream and wrap it with guarded, which splits each write into chunks of
 * at most 32768 bytes and runs checkCancelled and a space check before every chunk. newExport
 * opens a new file through createOutput, runs the caller's write-and-verify step and closes the
 * stream. copy pumps one stream into another, and copyTree uses copy on every file to duplicate a
 * directory tree, deleting the partial copy if anything fails.
 */
package app.iso.gk.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardOpenOption

object BackupIO {
    /**
     * Opens with FileOutputStream, which creates or truncates the file, while createOutput refuses
     * an existing file; both read free space from the parent directory, so the file must have a
     * parent.
     */
    fun output(file: File, checkCancelled: () -> Unit): OutputStream {
        checkCancelled()
        // A zero-byte request checks the current free space before the file is opened.
        BackupStagingSpace.requireAvailable(file.parentFile!!.usableSpace, 0)
        return guarded(FileOutputStream(file), checkCancelled) { file.parentFile!!.usableSpace }
    }

    /**
     * use closes the stream even when writeAndVerify throws, and returns whatever writeAndVerify
     * returns.
     */
    fun <T> newExport(
        file: File,
        checkCancelled: () -> Unit,
        writeAndVerify: (OutputStream) -> T,
    ): T = createOutput(file, checkCancelled).use(writeAndVerify)

    fun createOutput(file: File, checkCancelled: () -> Unit): OutputStream {
        checkCancelled()
        BackupStagingSpace.requireAvailable(file.parentFile!!.usableSpace, 0)
        // With CREATE_NEW, opening fails if the file already exists, so an export never overwrites
        // an earlier file.
        val stream = Files.newOutputStream(
            file.toPath(),
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
        )
        return guarded(stream, checkCancelled) { file.parentFile!!.usableSpace }
    }

    /**
     * Closes neither stream, and checks for cancellation both before each read and before each
     * write.
     */
    fun copy(input: InputStream, output: OutputStream, checkCancelled: () -> Unit) {
        val buffer = ByteArray(BUFFER_BYTES)
        while (true) {
            checkCancelled()
            val count = input.read(buffer)
            if (count < 0) break
            // A zero-byte read would loop here forever, so it is turned into an
            // IllegalStateException.
            check(count > 0) { "Backup input returned no data" }
            checkCancelled()
            output.write(buffer, 0, count)
        }
    }

    fun copyTree(
        source: File,
        target: File,
        checkCancelled: () -> Unit,
        available: (File) -> Long = File::getUsableSpace,
    ) {
        checkCancelled()
        check(source.isDirectory && !Files.isSymbolicLink(source.toPath())) { "Invalid recovery source" }
        // This check sits outside the try, so a destination that already exists is never deleted;
        // only a directory made by this call is removed on failure.
        check(!target.exists() && target.mkdir()) { "Recovery destination already exists or is unavailable" }
        try {
            fun visit(from: File, to: File) {
                checkCancelled()
                // Checked on every entry, including those in nested folders, not just on the root.
                check(!Files.isSymbolicLink(from.toPath())) { "Recovery source contains a symbolic link" }
                if (from.isDirectory) {
                    check(to.mkdir()) { "Could not create recovery folder" }
                    // listFiles returns null when a folder can't be read, which is turned into an
                    // error here.
                    from.listFiles()?.forEach { child -> visit(child, File(to, child.name)) }
                        ?: error("Could not read recovery folder")
                } else {
                    check(from.isFile) { "Invalid recovery file" }
                    from.inputStream().use { input ->
                        guarded(to.outputStream(), checkCancelled) { available(to.parentFile!!) }
                            .use { output -> copy(input, output, checkCancelled) }
                    }
                }
            }
            source.listFiles()?.forEach { child -> visit(child, File(target, child.name)) }
                ?: error("Could not read recovery folder")
            // A cancellation that arrives after the last file still fails the copy and removes it.
            checkCancelled()
        } catch (error: Throwable) {
            // Any Throwable, cancellation included, removes the whole partial tree before the
            // original error is rethrown.
            target.deleteRecursively()
            throw error
        }
    }

    fun guarded(output: OutputStream, checkCancelled: () -> Unit, available: () -> Long): OutputStream {
        return object : OutputStream() {
            /**
             * Single bytes go through the array overload, so they pass the same checks.
             */
            override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                // Written as a subtraction so that offset plus length can't overflow: with size 10
                // and offset 4, a length of 6 passes and 7 fails.
                require(offset >= 0 && length >= 0 && offset <= bytes.size - length)
                val end = offset + length
                var position = offset
                while (position < end) {
                    checkCancelled()
                    // A write of 80000 bytes becomes chunks of 32768, 32768 and 14464 bytes, each
                    // with its own checks.
                    val chunk = minOf(CHUNK_BYTES, end - position)
                    // available is read again for every chunk, so space used by earlier chunks is
                    // taken into account.
                    BackupStagingSpace.requireAvailable(available(), chunk)
                    output.write(bytes, position, chunk)
                    position += chunk
                }
            }

            override fun flush() = output.flush()

            override fun close() = output.close()
        }
    }

    private const val BUFFER_BYTES = 32_768
    private const val CHUNK_BYTES = 32_768
}
