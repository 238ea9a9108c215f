/*
 * Sorts each scanned NLSData into one of three streams (product, ID or other), and exposes them as
 * StateFlows for the screens to observe. Each stream keeps a current item plus a capped history,
 * and a new scan pushes the previous current item onto the front of that history. A product scan
 * starts a background repository lookup whose outcome is published as ProductUiState. An ID scan
 * is parsed with IdParser and starts a background load of a stored photo keyed by the ID number.
 * The save methods write to LocalDatabaseHelper and then refresh the matching lookup or photo, and
 * the clear methods reset groups of these flows.
 */
package com.newland.nlsnqdemov4

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NLSViewModel(application: Application) : AndroidViewModel(application) {

    // Symbology ID sets
    private val prodTypes = NlsConstants.PRODUCT_SYMBOLOGIES
    /**
     * A scan counts as an ID when its symbology is in this set or when IdParser can parse it,
     * whatever its symbology.
     */
    private val idTypes = setOf(IdParser.SYM_PASSPORT, IdParser.SYM_TD1)

    /**
     * Caps each history list: the previous item plus take(99) of the old list gives at most 100
     * entries.
     */
    private val maxHistory = 100

    // ── Product screen ────────────────────────────────────────────────────────
    private val _prodHistory = MutableStateFlow<List<NLSData>>(emptyList())
    val prodHistory: StateFlow<List<NLSData>> = _prodHistory.asStateFlow()

    private val _lastProd = MutableStateFlow<NLSData?>(null)
    val lastProd: StateFlow<NLSData?> = _lastProd.asStateFlow()


    // ── Product lookup state ──────────────────────────────────────────────────
    sealed class ProductUiState {
        data object Idle : ProductUiState()
        data object Loading : ProductUiState()
        data class Success(val item: ProdItem) : ProductUiState()
        data class NotFound(val barcode: String) : ProductUiState()
        data class Error(val message: String) : ProductUiState()
    }

    private val _productState = MutableStateFlow<ProductUiState>(ProductUiState.Idle)
    val productState: StateFlow<ProductUiState> = _productState.asStateFlow()


    private val repo = ProductRepository(application)

    // ── Survey customer ID ────────────────────────────────────────────────────
    private val _surveyCustomerId = MutableStateFlow("")
    val surveyCustomerId: StateFlow<String> = _surveyCustomerId.asStateFlow()

    fun setSurveyCustomerId(id: String) { _surveyCustomerId.value = id }

    // ── Other screen ──────────────────────────────────────────────────────────
    private val _otherHistory = MutableStateFlow<List<NLSData>>(emptyList())
    val otherHistory: StateFlow<List<NLSData>> = _otherHistory.asStateFlow()

    private val _lastOther = MutableStateFlow<NLSData?>(null)
    val lastOther: StateFlow<NLSData?> = _lastOther.asStateFlow()

    private val _idHistory = MutableStateFlow<List<NLSData>>(emptyList())
    val idHistory: StateFlow<List<NLSData>> = _idHistory.asStateFlow()

    private val _idInfoHistory = MutableStateFlow<List<IdParser.IdInfo>>(emptyList())
    val idInfoHistory: StateFlow<List<IdParser.IdInfo>> = _idInfoHistory.asStateFlow()

    private val _lastId = MutableStateFlow<NLSData?>(null)
    val lastId: StateFlow<NLSData?> = _lastId.asStateFlow()

    private val _lastIdInfo = MutableStateFlow<IdParser.IdInfo?>(null)
    val lastIdInfo: StateFlow<IdParser.IdInfo?> = _lastIdInfo.asStateFlow()

    private val _lastIdImage = MutableStateFlow<ByteArray?>(null)
    val lastIdImage: StateFlow<ByteArray?> = _lastIdImage.asStateFlow()

    // Last scanned NLS item from any symbology.
    private val _lastScannedNLS = MutableStateFlow<NLSData?>(null)
    val lastScannedNLS: StateFlow<NLSData?> = _lastScannedNLS.asStateFlow()

    // ── Add NLS item ──────────────────────────────────────────────────────────
    fun addNLSData(data: NLSData) {
        // The product test is checked before the ID test, so a product symbology always goes to
        // the product stream even if IdParser parses it.
        val isProduct = data.symbologyId in prodTypes
        val parsed = IdParser.parse(data)
        val isId= parsed != null || data.symbologyId in idTypes

        if (isProduct) {
            // The history holds only earlier scans, never the current one: after scans A, B, C the
            // current item is C and the history is [B, A]. On the first scan there is no previous
            // item, so the history stays empty.
            _lastProd.value?.let { prev ->
                _prodHistory.value = buildList {
                    add(prev)
                    addAll(_prodHistory.value.take(maxHistory - 1))
                }
            }
            _lastProd.value = data
            // Trigger product lookup
            lookupProductFor(data)
        } else if (isId) {
            _lastId.value?.let { prev ->
                _idHistory.value = buildList {
                    add(prev)
                    addAll(_idHistory.value.take(maxHistory - 1))
                }
            }

            _lastId.value = data
            // An ID that does not parse clears the parsed info, so an earlier ID's details (and its
            // photo key) are not taken for this scan.
            _lastIdInfo.value = parsed
            if (parsed != null) {
                _idInfoHistory.value = buildList {
                    // _lastIdInfo was set to parsed just above, so this adds the current parsed
                    // info, not an earlier one.
                    _lastIdInfo.value?.let { add(it) }
                    addAll(_idInfoHistory.value.take(maxHistory - 1))
                }
            }
            // Clears the old photo before the async load, so the previous ID's photo is not shown
            // while this one loads.
            _lastIdImage.value = null

            // Load local image for this ID
            val idNum =parsed?.number ?: parsed?.nuid ?: data.barcode1
            loadLocalIdImage(idNum)
        } else {
            _lastOther.value?.let { prev ->
                _otherHistory.value = buildList {
                    add(prev)
                    addAll(_otherHistory.value.take(maxHistory - 1))
                }
            }
            _lastOther.value = data
        }

        // Updated for every scan, whichever stream it went to.
        _lastScannedNLS.value = data
    }

    private fun lookupProductFor(data: NLSData) {
        // Loading is set synchronously, before the coroutine starts, so observers see it as soon
        // as the scan is added.
        _productState.value = ProductUiState.Loading
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // A repository exception is kept, so a failure shows as Error rather than NotFound.
                runCatching { repo.lookupBlocking(data.barcode1) }
            }
            // There are three outcomes: a non-null item gives Success, a thrown exception gives
            // Error (with its message, or a fixed fallback text if the message is null), and a
            // null result gives NotFound with the scanned barcode.
            val item = result.getOrNull()
            _productState.value = if (item != null) {
                ProductUiState.Success(item)
            } else if (result.isFailure) {
                ProductUiState.Error(result.exceptionOrNull()?.message ?: "Product lookup failed")
            } else {
                ProductUiState.NotFound(data.barcode1)
            }
        }
    }

    /**
     * Resets every flow in this class, including the survey customer ID, and returns productState
     * to Idle.
     */
    fun clear() {
        _prodHistory.value = emptyList()
        _otherHistory.value = emptyList()
        _idHistory.value = emptyList()

        _idInfoHistory.value = emptyList()
        _lastProd.value = null
        _lastOther.value = null
        _lastId.value = null

        _lastIdInfo.value = null
        _lastIdImage.value = null
        _lastScannedNLS.value = null
        _productState.value = ProductUiState.Idle
        _surveyCustomerId.value = ""
    }

    // ── Clear the current ID and survey customer ─────────────────────────────
    fun clearForNextSurvey() {
        // Clears the current ID, its photo and the survey customer, but keeps idHistory,
        // idInfoHistory and all product and other state.
        _surveyCustomerId.value = ""
        _lastIdInfo.value = null
        _lastIdImage.value = null
        _lastId.value = null
        _lastScannedNLS.value = null
    }

    /**
     * Leaves lastScannedNLS alone, so it can still point at a product that was cleared here.
     */
    fun clearProd() {
        _prodHistory.value = emptyList()
        _lastProd.value = null
        _productState.value = ProductUiState.Idle
    }

    fun clearOther() {
        _otherHistory.value = emptyList()
        _lastOther.value = null
    }

    /**
     * Unlike clearForNextSurvey, this also empties both ID histories, but it keeps
     * surveyCustomerId and lastScannedNLS.
     */
    fun clearIds() {
        _idHistory.value = emptyList()
        _lastId.value = null
        _idInfoHistory.value = emptyList()
        _lastIdInfo.value = null
        _lastIdImage.value = null
    }



    // ── Save a product locally (by barcode) ──────────────────────────────────
    fun saveLocalProduct(barcode: String, description: String, price: Double, imageBytes: ByteArray?): Boolean {
        // The insert runs directly on the caller's thread, unlike the ID image methods, which move
        // their database work to Dispatchers.IO.
        val helper = LocalDatabaseHelper(getApplication())
        val inserted = helper.insertProduct(barcode, description, price, imageBytes)
        // After a successful insert, the lookup is rerun for the last scanned product whatever its
        // barcode, so productState picks up the stored row.
        if (inserted) {
            val last = _lastProd.value
            if (last != null) lookupProductFor(last)
        }
        return inserted
    }

    fun updateLocalProductImage(barcode: String, imageBytes: ByteArray?): Boolean {
        val helper = LocalDatabaseHelper(getApplication())
        val updated = helper.updateProductImage(barcode, imageBytes)
        if (updated) {
            val last = _lastProd.value
            if (last != null) lookupProductFor(last)
        }

        return updated
    }

    // ── Save local image for ID ───────────────────────────────────────────────
    fun saveLocalIdImage(idNumber: String, imageBytes: ByteArray?, rawData: String?, symbologyId: Int) {
        // The result is not returned to the caller; success shows only through lastIdImage, and
        // only when the current ID matches.
        viewModelScope.launch(Dispatchers.IO) {
            val helper = LocalDatabaseHelper(getApplication())
            val ok = helper.insertOrUpdateIdImage(idNumber, imageBytes, rawData, symbologyId)
            if (ok) {
                // Publishes the new photo only if the ID on screen still has this key. A save for
                // an earlier ID therefore does not replace the current ID's photo.
                val currIdNumber= _lastIdInfo.value?.number ?: _lastIdInfo.value?.nuid ?: _lastId.value?.barcode1
                if (currIdNumber == idNumber) {
                    _lastIdImage.value = imageBytes
                }
            }
        }
    }

    private fun loadLocalIdImage(idNumber: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val helper = LocalDatabaseHelper(getApplication())
            val imageBytes = helper.getIdImage(idNumber)
            // Drops the result if another ID was scanned while the query ran. A null result (no
            // stored photo) leaves lastIdImage empty.
            val currIdNumber= _lastIdInfo.value?.number ?: _lastIdInfo.value?.nuid ?: _lastId.value?.barcode1
            if (currIdNumber == idNumber) {
                _lastIdImage.value = imageBytes
            }
        }
    }
}
