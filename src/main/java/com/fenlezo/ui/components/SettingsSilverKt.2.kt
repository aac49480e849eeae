package com.fenlezo.ui.components
