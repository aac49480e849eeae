package com.fenlezo.ui.screens
