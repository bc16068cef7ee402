// Stand-in for a USB drive's document tree (the storage provider that DiagLog.exportTo writes
// to): a DocumentsProvider over a folder, with the child query, create, delete and open that
// exportTo uses.
package vn.torlavio.climate.stubs

import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class FolderDocuments : DocumentsProvider() {
    override fun onCreate() = true

    private fun file(id: String): File =
        if (id == ROOT) folder else File(folder, id.removePrefix("$ROOT/")).also {
            if (!id.startsWith("$ROOT/")) throw FileNotFoundException(id)
        }

    private fun row(c: MatrixCursor, id: String) {
        val f = file(id)
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.name)
            .add(Document.COLUMN_SIZE, f.length())
            .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "text/plain")
            .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_WRITE or
                (if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else 0))
    }

    private fun cursor(projection: Array<out String>?) = MatrixCursor(projection ?: DOC_COLUMNS)

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE)).apply {
            newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT).add(Root.COLUMN_TITLE, "USB")
        }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        cursor(projection).apply { row(this, documentId) }

    override fun queryChildDocuments(parentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        cursor(projection).apply {
            file(parentId).listFiles()?.sortedBy { it.name }?.forEach { row(this, "$ROOT/${it.name}") }
        }

    override fun isChildDocument(parentId: String, documentId: String) =
        parentId == documentId || documentId.startsWith("$parentId/")

    override fun createDocument(parentId: String, mimeType: String, displayName: String): String {
        val f = File(file(parentId), displayName)
        if (!f.createNewFile()) throw IllegalStateException("đã có ${f.name}")
        return "$ROOT/${f.name}"
    }

    override fun deleteDocument(documentId: String) {
        if (!file(documentId).delete()) throw FileNotFoundException(documentId)
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    companion object {
        const val AUTHORITY = "vn.torlavio.climate.stubs.usb"
        private const val ROOT = "usb"
        private val DOC_COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)
        private lateinit var folder: File

        /** Mounts [dir] as the drive; returns the tree Uri the picker would hand back. */
        fun attach(ctx: Context, dir: File): Uri {
            folder = dir.apply { mkdirs() }
            val info = ProviderInfo().apply {
                authority = AUTHORITY; exported = true; grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
                packageName = ctx.packageName; name = FolderDocuments::class.java.name
            }
            Robolectric.buildContentProvider(FolderDocuments::class.java).create(info)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
        }
    }
}
